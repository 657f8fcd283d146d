/*
 * Holds hex, opacity and rgba values; all three are required, and opacity is a Double.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class BackgroundColor(
    val hex: String,
    val opacity: Double,
    val rgba: String
)
