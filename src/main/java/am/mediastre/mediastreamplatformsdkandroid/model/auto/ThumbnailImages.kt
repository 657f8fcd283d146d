/*
 * Holds one square image string that, unlike PictureSquare.square, cannot be null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class ThumbnailImages(
    val square: String,
)
