/*
 * Groups the live, media and playlist message sets into one value, and none of the three can be
 * null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Messages(
    val live: Live,
    val media: Media,
    val playlist: Playlist
)
