/*
 * Carries a mini player config as a single event value.
 */
package am.mediastre.mediastreamplatformsdkandroid

data class UpdateNotificationEvent(
    val config: MediastreamMiniPlayerConfig
)
