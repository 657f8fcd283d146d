/*
 * Holds thirteen non-null strings, each named after a live playback condition such as blackout,
 * geo or concurrency limit.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Live(
    val adblock_detected: String,
    val bandwidth_alert: String,
    val blackout: String,
    val cellular_network: String,
    val closed_access: String,
    val concurrency_limit: String,
    val custom_ad_info: String,
    val default: String,
    val device: String,
    val geo: String,
    val ip: String,
    val offline: String,
    val referrer: String
)
