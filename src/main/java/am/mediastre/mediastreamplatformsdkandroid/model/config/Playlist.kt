/*
 * Immutable holder of eleven String values, with equality, hashing and copy supplied by the data
 * class.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * All fields are non-null and have no defaults, so each must be supplied.
 */
data class Playlist(
    val adblock_detected: String,
    val bandwidth_alert: String,
    val cellular_network: String,
    val closed_access: String,
    val custom_ad_info: String,
    val default: String,
    val device: String,
    val geo: String,
    val ip: String,
    val media_not_found: String,
    val referrer: String
)
