/*
 * Nullable Season list, so null and empty are distinct cases.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class GetShowData(
    val getSeasons: List<Season>?
)
