/*
 * Groups episode, season and show identifiers, each a nullable Title.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class ShowInfo(
    val episodeId: Title?,
    val seasonId: Title?,
    val showId: Title?
)
