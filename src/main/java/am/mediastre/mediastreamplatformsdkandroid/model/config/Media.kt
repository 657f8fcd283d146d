/*
 * Holds thirteen non-null String values named by cases such as geo, drm, device and referrer;
 * Messages holds one of these as its media field.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Media(
    val adblock_detected: String,
    val bandwidth_alert: String,
    val cellular_network: String,
    val closed_access: String,
    val custom_ad_info: String,
    val default: String,
    val device: String,
    val drm: String,
    val geo: String,
    val ip: String,
    val not_published: String,
    val referrer: String,
    val unavailable: String
)
