/*
 * Data class of seven flags that set which player controls are shown.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Controls(
    val showBackward: Boolean,
    val showForward: Boolean,
    val showFullscreen: Boolean,
    val showPlayPause: Boolean,
    val showSettings: Boolean,
    val showTimeline: Boolean,
    val showVolume: Boolean
)
