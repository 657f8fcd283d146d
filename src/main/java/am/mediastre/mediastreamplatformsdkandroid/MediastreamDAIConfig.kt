/*
 * Mutable DAI settings read by MediastreamDAIController to build the metadata URL, the rewritten
 * manifest URL and the poll interval.
 */
package am.mediastre.mediastreamplatformsdkandroid

class MediastreamDAIConfig {
    var assetKey: String? = null
    var stream_id: String? = null
    var stream_manifest: String? = null
    var media_verification_url: String? = null
    var metadata_url: String? = null
    var session_update_url: String? = null
    /**
     * Seconds between metadata polls; the controller multiplies this by 1000.
     */
    var polling_frequency: Int = 10
    var environment = Environment.PRODUCTION
    var id: String? = null

    enum class Environment(val url: String) {
        DEV("https://develop.streamhost.example"), PRODUCTION("https://streamhost.example")
    }
}
