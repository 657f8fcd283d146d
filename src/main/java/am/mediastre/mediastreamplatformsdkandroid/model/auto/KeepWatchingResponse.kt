/*
 * Holds a playback time and progress pair; either may be null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

data class KeepWatchingResponse(
    val time: Long?,
    val progress: Long?
)
