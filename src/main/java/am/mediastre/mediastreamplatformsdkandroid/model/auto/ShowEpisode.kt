/*
 * Describes an episode; every field is nullable, including the images list and content.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class ShowEpisode(
    val _id: String?,
    val title: String?,
    val order: Int?,
    val images: List<String>?,
    val first_emision: String?,
    val content: EpisodeContent?
)
