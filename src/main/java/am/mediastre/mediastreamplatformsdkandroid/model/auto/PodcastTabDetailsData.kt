/*
 * Holds a non-null list of GetPodcast entries, nested under PodCastTabDetailsResponse.data.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class PodcastTabDetailsData(
    val getShows: List<GetPodcast>
)
