/*
 * Immutable holder pairing a nested AutoStart with scalar settings.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * playlist is typed Any, so readers must check its runtime type before use.
 */
data class PostVideo(
    val auto_start: AutoStart,
    val display: Int,
    val enabled: Boolean,
    val mobileTitle: String,
    val playlist: Any,
    val related_criteria: String,
    val related_order: String,
    val replayText: String,
    val timer: String,
    val title: String,
    val type: String
)
