/*
 * Holds one nullable url string, so readers must handle null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class EpisodeDefaultThumbnail(
    val url: String?
)
