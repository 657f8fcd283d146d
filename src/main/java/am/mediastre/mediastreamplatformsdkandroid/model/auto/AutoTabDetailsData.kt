/*
 * Wraps a non-null list of GetLive entries named getLives.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class AutoTabDetailsData(
    val getLives: List<GetLive>
)
