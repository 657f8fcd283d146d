/*
 * Gson data model for a media player's configuration, covering stream IDs, ads, player flags,
 * titles, episode navigation, subtitles, DVR and analytics fields. The nested SrcDeserializer
 * builds an instance in two passes. First a plain Gson instance fills every annotated field from
 * its matching JSON key. Then srcList is rebuilt from the entries of the "src" object. srcList is
 * the only var, so it is the one field that can change after the object is built.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor; Gson
 * can call it, letting absent keys keep these defaults, such as false booleans and an empty
 * preview_thumbnail.
 */
class ConfigMain(
    @SerializedName("MDSTRMPID")
    val MDSTRMPID: String? = null,
    @SerializedName("MDSTRMSID")
    val MDSTRMSID: String? = null,
    @SerializedName("MDSTRMUID")
    val MDSTRMUID: String? = null,
    @SerializedName("MDSTRMPID_DVR")
    val MDSTRMPID_DVR: String? = null,
    @SerializedName("itg")
    val itg: Itg? = null,
    @SerializedName("account")
    val account: String? = null,
    @SerializedName("ad_insertion_google")
    val ad_insertion_google: AdInsertionGoogle? = null,
    @SerializedName("ads")
    val ads: Ads? = null,
    @SerializedName("closed_access")
    val closed_access: Boolean = false,
    @SerializedName("hasAW")
    val hasAW: Boolean = false,
    @SerializedName("isAudio")
    val isAudio: Boolean = false,
    @SerializedName("pip")
    val pip: Boolean = false,
    @SerializedName("player")
    val player: Player? = null,
    @SerializedName("preview_thumbnail")
    val preview_thumbnail: String = "",
    @SerializedName("show_status")
    val show_status: Boolean = false,
    @SerializedName("show_timeline_time")
    val show_timeline_time: Boolean = false,
    @SerializedName("show_title")
    val show_title: Boolean = false,
    @SerializedName("speed_in_control_bar")
    val speed_in_control_bar: Boolean = false,

    // Filled by SrcDeserializer from the "src" object
    var srcList: HashMap<String, String> = HashMap(),

    @SerializedName("title")
    val title: String? = null,
    @SerializedName("poster")
    val poster: String? = null,
    @SerializedName("youbora_customs")
    val youbora_customs: YouboraCustoms? = null,
    @SerializedName("prev")
    val prev:String? = null,
    @SerializedName("next")
    val next: String? = null,
    @SerializedName("nextEpisodeTime")
    val nextEpisodeTime:Int? = null,
    @SerializedName("showTitle")
    val showTitle: String? = null,
    @SerializedName("waveform")
    val waveform:String? = null,
    @SerializedName("season")
    val season:String? = null,
    @SerializedName("show_info")
    val show_info: ShowInfo? = null,
    @SerializedName("subtitles")
    val subtitles: List<Subtitle>? = null,
    @SerializedName("dvr")
    val dvrWindowOffset : dvrWindowOffset? = null,
    @SerializedName("comscore_customs")
    val comscore_customs: HashMap<String, String>? = null,
    @SerializedName("preview")
    val preview: Preview? = null,
    @SerializedName("tags")
    val tags: List<String>? = null,
    @SerializedName("date_created")
    val date : String? = null,

    @SerializedName("description")
    val description: String? = null

){
    // Turns a JSON config into ConfigMain, then flattens the "src" object into the srcList string
    // map.
    class SrcDeserializer : JsonDeserializer<ConfigMain> {
        /**
         * Uses a fresh Gson() rather than the given context; that instance has no adapters
         * registered, so it cannot call back into this deserializer and loop.
         */
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): ConfigMain {
            // Deserialize the object using the default Gson
            val config = Gson().fromJson(json, ConfigMain::class.java)

            // Replaces whatever the first pass left in srcList, so the map holds only entries the
            // loop below adds.
            config.srcList = HashMap()

            // If json is not an object, the config is returned with an empty srcList.
            if (json is JsonObject) {
                // A missing "src", or a "src" that is a string or an array, leaves srcList empty.
                if (json.has("src") && json["src"] is JsonObject) {
                    val srcObject = json.getAsJsonObject("src")

                    // Keep only the entries of "src" that are strings, numbers or booleans
                    for (entry in srcObject.entrySet()) {
                        // For example, "src": {"hls":"a.m3u8","id":7,"list":[]} yields srcList
                        // {hls=a.m3u8, id=7}, where 7 is stored as the text "7" and the array is
                        // dropped.
                        if (entry.value.isJsonPrimitive) {
                            // asString takes primitives as text, so numbers and booleans become
                            // strings; arrays and JSON null values are skipped.
                            config.srcList[entry.key] = entry.value.asString
                        }
                    }
                }
            }
            // The result always has a non-null srcList, even when it is empty.
            return config
        }
    }
}
