/*
 * Holds an enabled flag, optional account id and a reassignable channel.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Itg(
    val enabled: Boolean,
    val accountId: String?,
    var channel: String?
)
