/*
 * Holds an enabled flag and a nullable account code for Youbora.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Youbora(
    val account_code: String?,
    val enabled: Boolean
)
