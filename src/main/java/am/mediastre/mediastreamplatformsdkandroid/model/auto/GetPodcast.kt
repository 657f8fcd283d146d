/*
 * Nullable _id with a required title, slug and ThumbnailDetails.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class GetPodcast(
    val _id: String?,
    val title: String,
    val slug: String,
    val details: ThumbnailDetails
)
