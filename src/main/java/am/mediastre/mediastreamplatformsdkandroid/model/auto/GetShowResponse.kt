package am.mediastre.mediastreamplatformsdkandroid.model.auto

/**
 * GraphQL envelope of the seasons query; data is null when the body carries none.
 */
data class GetShowResponse(
    val data: GetShowData?
)
