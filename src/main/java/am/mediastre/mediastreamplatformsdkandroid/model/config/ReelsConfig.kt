/*
 * Holds reels settings; each field is nullable and defaults to null, so absent values stay null.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

import com.google.gson.annotations.SerializedName

data class ReelsConfig(
    @SerializedName("ads")
    val ads: ReelsAdsConfigModel? = null,
    @SerializedName("preload")
    val preload: Int? = null,
    @SerializedName("keepInMemory")
    val keepInMemory: Int? = null,
)
