/*
 * Nullable total and pages counts alongside a nullable ShowEpisode list.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class GetEpisodesPaginated(
    val total: Int?,
    val pages: Int?,
    val data: List<ShowEpisode>?
)
