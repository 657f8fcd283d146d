/*
 * Holds two required Boolean flags, enabled and isSVG, with no defaults.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Background(
    val enabled: Boolean,
    val isSVG: Boolean
)
