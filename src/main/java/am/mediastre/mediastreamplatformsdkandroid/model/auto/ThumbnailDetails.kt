/*
 * Holds one non-null ThumbnailImages, unlike the nullable-field models beside it.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class ThumbnailDetails(
    val images: ThumbnailImages,
)
