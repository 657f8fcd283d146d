/*
 * One singleton of SDK-wide helpers: a mutable URL slot, two string keys, a URL rewrite driven by
 * a system property, default buffer sizes per media3 track type, and an enum of ad tag query keys
 * with reverse lookup.
 */
package am.mediastre.mediastreamplatformsdkandroid.utils

import am.mediastre.mediastreamplatformsdkandroid.C.DEFAULT_AUDIO_BUFFER_SIZE
import am.mediastre.mediastreamplatformsdkandroid.C.DEFAULT_MUXED_BUFFER_SIZE
import am.mediastre.mediastreamplatformsdkandroid.C.DEFAULT_TEXT_BUFFER_SIZE
import am.mediastre.mediastreamplatformsdkandroid.C.DEFAULT_VIDEO_BUFFER_SIZE
import androidx.media3.common.C

object Util {

    /**
     * Starts empty and is process-wide mutable state that any caller may reassign or set to null.
     */
    var finalPlayableVideoUrl: String? = ""

    const val MEDIA_ITEM = "media_item"

    const val CONFIG_ID = "config_id"

    /**
     * Points a fixed host that the SDK names at the one of the system property platform.base.url
     * (scheme, host and port), keeping the path and query; unset, the URL stays as it is.
     */
    fun platformUrl(url: String): String {
        val base = System.getProperty("platform.base.url")?.trimEnd('/') ?: return url
        return base + url.substringAfter("://").dropWhile { it != '/' }
    }

    fun getDefaultBufferSize(trackType: Int): Int {
        return when (trackType) {
            // NONE needs no buffer; text, metadata and camera-motion share the text size, and any
            // unlisted value throws IllegalArgumentException.
            C.TRACK_TYPE_NONE -> 0
            C.TRACK_TYPE_DEFAULT -> DEFAULT_MUXED_BUFFER_SIZE
            C.TRACK_TYPE_AUDIO -> DEFAULT_AUDIO_BUFFER_SIZE
            C.TRACK_TYPE_VIDEO -> DEFAULT_VIDEO_BUFFER_SIZE
            C.TRACK_TYPE_TEXT,
            C.TRACK_TYPE_METADATA,
            C.TRACK_TYPE_CAMERA_MOTION -> DEFAULT_TEXT_BUFFER_SIZE

            else -> throw IllegalArgumentException()
        }
    }

    enum class AdTagParameter(val key: String) {
        IU("iu"),
        CUST_PARAMS("cust_params"),
        SZ("sz"),
        TFCD("tfcd"),
        DESCRIPTION_URL("description_url"),
        CIU_SZS("ciu_szs"),
        MPT("mpt"),
        MPV("mpv"),
        PTPL("ptpl"),
        PTPLN("ptpln"),
        AN("an"),
        LTD("ltd"),
        RDID("rdid"),
        IDTYPE("idtype"),
        IS_LAT("is_lat"),
        TRT("trt"),
        VCONP("vconp"),
        VPA("vpa"),
        VPMUTE("vpmute"),
        NPA("npa"),
        OMID_P("omid_p"),
        GDPR("gdpr"),
        GDPR_CONSENT("gdpr_consent"),
        GIVN("givn"),
        PALN("paln"),
        ADDTL_CONSENT("addtl_consent"),
        RDP("rdp"),
        SDK_APIS("sdk_apis"),
        SID("sid"),
        WTA("wta"),
        PPID("ppid");

        companion object {
            fun fromKey(key: String): AdTagParameter? {
                // Case-sensitive linear search; an unknown key gives null instead of throwing.
                return values().firstOrNull { it.key == key }
            }
        }
    }
}
