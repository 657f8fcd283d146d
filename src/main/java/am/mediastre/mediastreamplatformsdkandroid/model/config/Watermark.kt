/*
 * Holds a watermark's position text and whether it is shown.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Watermark(
    val position: String,
    val show_watermark: Boolean
)
