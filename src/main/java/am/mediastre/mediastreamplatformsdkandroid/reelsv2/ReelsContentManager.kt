package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain

import android.content.Context
import java.net.URLEncoder

import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
fun buildReelsQueryString(context: Context, config: ConfigMain, msConfig: MediastreamPlayerConfig?): String {
    // Optional parameters are added only when non-null, in this fixed order. The five fixed ones
    // always follow, so the result is never just "?".
    val queryStringArray = arrayListOf<String>()

    val mdstrmuid: String? = config.MDSTRMUID
    if (mdstrmuid != null) {queryStringArray.add("uid=$mdstrmuid")}
    val mdstrmpid: String? = config.MDSTRMPID
    if (mdstrmpid != null) {queryStringArray.add("pid=$mdstrmpid")}
    val mdstrmsid: String? = config.MDSTRMSID
    if (mdstrmsid != null) {queryStringArray.add("sid=$mdstrmsid")}
    if (msConfig != null) {
        val appName: String? = msConfig.appName
        if (appName != null) {queryStringArray.add("an=${URLEncoder.encode(appName, "UTF-8")}")}
    }
    if (msConfig != null) {
        val appVersion: String? = msConfig.appVersion
        if (appVersion != null) {queryStringArray.add("av=${URLEncoder.encode(appVersion, "UTF-8")}")}
    }
    if (msConfig != null) {
        val customerID: String? = msConfig.customerID
        if (customerID != null) {queryStringArray.add("c=${URLEncoder.encode(customerID, "UTF-8")}")}
    }
    if (msConfig != null) {
        val profileID: String? = msConfig.profileID
        if (profileID != null) {queryStringArray.add("profile_id=${URLEncoder.encode(profileID, "UTF-8")}")}
    }
    if (msConfig != null) {
        val accessToken: String? = msConfig.accessToken
        if (accessToken != null) {queryStringArray.add("access_token=${URLEncoder.encode(accessToken, "UTF-8")}")}
    }
    if (msConfig != null) {
        val maxProfile: String? = msConfig.maxProfile
        if (maxProfile != null) {queryStringArray.add("max_profile=${URLEncoder.encode(maxProfile, "UTF-8")}")}
    }
    if (msConfig != null) {
        val distributorId: String? = msConfig.distributorId
        if (distributorId != null) {queryStringArray.add("ds=${URLEncoder.encode(distributorId, "UTF-8")}")}
    }

    val metrics = context.resources.displayMetrics
    // Resolution is in physical pixels as width x height, e.g. "1080x2340".
    val resolution = "${metrics.widthPixels}x${metrics.heightPixels}"
    // Protocol falls back to "https" when there is no config or it sets none.
    val protocol: String = msConfig?.protocol ?: "https"
    queryStringArray.add("proto=$protocol")
    queryStringArray.add("res=$resolution")
    queryStringArray.add("sdk=true")
    queryStringArray.add("at=android-app")
    queryStringArray.add("dnt=true")

    // Example: uid and pid set, no msConfig gives
    // "?uid=U&pid=P&proto=https&res=1080x2340&sdk=true&at=android-app&dnt=true".
    return "?"+queryStringArray.joinToString(separator = "&")
}
