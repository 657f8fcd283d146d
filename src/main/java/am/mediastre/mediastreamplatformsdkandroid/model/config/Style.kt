/*
 * Holds an advanced flag plus color and palette string lists.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Style(
    val advanced: Boolean,
    val color: List<String>,
    val palette: List<String>
)
