package am.mediastre.mediastreamplatformsdkandroid.model.config

import com.google.gson.annotations.SerializedName

/**
 * Ads configuration for reels. All values are optional and default to null.
 */
data class ReelsAdsConfigModel(

    /**
     * Whether the title is shown.
     */
    @SerializedName("showTitle")
    val showTitle: Boolean? = null,

    /**
     * Whether the description is shown.
     */
    @SerializedName("showDescription")
    val showDescription: Boolean? = null,

    /**
     * URL associated with the ads.
     */
    @SerializedName("url")
    val url: String? = null,

    /**
     * Interval value.
     */
    @SerializedName("interval")
    val interval: Int? = null,
)
