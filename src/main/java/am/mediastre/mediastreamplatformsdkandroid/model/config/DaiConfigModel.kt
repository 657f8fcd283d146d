/*
 * Holds stream session URLs, an id, a manifest and a polling frequency.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * Every field is nullable, so callers must handle absent values.
 */
data class DaiConfigModel(
    val hls_master_playlist: String?,
    val media_verification_url: String?,
    val metadata_url: String?,
    val polling_frequency: Int?,
    val session_update_url: String?,
    val stream_id: String?,
    val stream_manifest: String?
)
