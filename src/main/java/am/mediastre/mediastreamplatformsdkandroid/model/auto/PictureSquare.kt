/*
 * Wraps one nullable square picture string, used by Season's pictures field.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class PictureSquare(
    val square: String?
)
