/*
 * Holds a related-reels payload mapped by Gson: title texts, an integer display value, optional
 * timer, autostart and replay fields, and the related media list.
 */
package am.mediastre.mediastreamplatformsdkandroid.reelsv2.models

import com.google.gson.annotations.SerializedName

/**
 * Gson fills each field from the JSON key named in its SerializedName annotation.
 */
data class RelatedReelsResponse(
    @SerializedName("title") val title: String,
    @SerializedName("mobileTitle") val mobileTitle: String? = null,
    @SerializedName("timer") val timer: String? = null,
    @SerializedName("display") val display: Int,
    @SerializedName("autoStart") val autoStart: Int? = null,
    @SerializedName("replayText") val replayText: String? = null,
    @SerializedName("medias") val medias: List<RelatedItem>
)
