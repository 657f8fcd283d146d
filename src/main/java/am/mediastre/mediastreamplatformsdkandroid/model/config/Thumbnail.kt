/*
 * Holds two flags for thumbnails: whether enabled and whether SVG.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Thumbnail(
    val enabled: Boolean,
    val isSVG: Boolean
)
