/*
 * Carries a network list typed as Any, so elements need casting.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Share(
    val network: List<Any>
)
