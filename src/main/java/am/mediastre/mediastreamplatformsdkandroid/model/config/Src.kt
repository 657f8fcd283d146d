/*
 * Holds six non-null strings, one for each listed stream format.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Src(
    val hds: String,
    val hls: String,
    val hlsv: String,
    val rtmp: String,
    val rtmpt: String,
    val rtsp: String
)
