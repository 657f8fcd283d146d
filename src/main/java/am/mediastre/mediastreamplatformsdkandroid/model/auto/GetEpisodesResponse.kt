package am.mediastre.mediastreamplatformsdkandroid.model.auto

/**
 * GraphQL envelope of the paginated episodes query; data is null when the body carries none.
 */
data class GetEpisodesResponse(
    val data: GetEpisodesData?
)
