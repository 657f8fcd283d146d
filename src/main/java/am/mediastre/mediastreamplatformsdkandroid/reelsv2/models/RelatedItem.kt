/*
 * Gson maps each property from the JSON key given in its SerializedName, reading both _id and id
 * as separate keys.
 */
package am.mediastre.mediastreamplatformsdkandroid.reelsv2.models

import com.google.gson.annotations.SerializedName

data class RelatedItem(
    @SerializedName("_id") val _id: String,
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("thumbnail") val thumbnail: String,
    @SerializedName("url") val url: String,
    @SerializedName("reloadParent") val reloadParent: Boolean
)
