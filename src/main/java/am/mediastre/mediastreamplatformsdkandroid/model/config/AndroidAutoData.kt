/*
 * Gson maps the JSON key "streams" onto a list of ConfigMain, which stays null when the key is
 * absent.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AndroidAutoData {
    @SerializedName("streams")
    @Expose
    var streams: List<ConfigMain>? = null
}
