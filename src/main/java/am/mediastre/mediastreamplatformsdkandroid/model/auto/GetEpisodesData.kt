/*
 * Wraps a GetEpisodesPaginated that may be null; check it before use.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class GetEpisodesData(
    val getEpisodesPaginated: GetEpisodesPaginated?
)
