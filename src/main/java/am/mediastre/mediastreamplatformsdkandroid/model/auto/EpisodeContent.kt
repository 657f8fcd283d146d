/*
 * Nullable id, title and duration paired with a required KeepWatchingResponse.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class EpisodeContent(
    val _id: String?,
    val title: String?,
    val duration: Int?,
    val keepWatchingResponse: KeepWatchingResponse
)
