/*
 * Models a nested configuration reply: a Graph endpoint with its headers, plus a menu list that
 * defaults to empty.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.auto

import com.google.gson.annotations.SerializedName

data class AutoAppConfigResponse(
    val config: Config
) {
    data class Config(
        val graph: Graph,
        val androidAuto: List<AppAutoMenu> = listOf()
    )

    data class Graph(
        val url: String,
        val headers: Headers
    )

    data class Headers(
        @SerializedName("x-client-id")
        val xClientId: String
    )

    data class AppAutoMenu(
        val id: String,
        val title: String,
        val image: String? = null
    )

}
