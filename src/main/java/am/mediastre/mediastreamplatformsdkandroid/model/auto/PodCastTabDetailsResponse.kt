/*
 * Outer wrapper whose non-null data field carries a PodcastTabDetailsData holder.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class PodCastTabDetailsResponse(
    val data: PodcastTabDetailsData
)
