/*
 * Pairs an enabled flag with a list whose entries are typed Any.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class IpWhitelist(
    val enabled: Boolean,
    val list: List<Any>
)
