/*
 * Fetches a media's configuration from the platform API and reduces every outcome to a Triple of
 * success flag, parsed ConfigMain and message, so callers never see an exception. Stored cookies
 * and the configured referer become request headers for a single ApiService call. A successful
 * response returns its body with "success". A failure returns the server's error text when there
 * is any, and otherwise a localized generic message.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import android.util.Log
import java.util.HashMap

internal suspend fun MediastreamPlayer.getMediaInfoFromAPI(
    config: MediastreamPlayerConfig,
    url: String
): Triple<Boolean, ConfigMain?, String> {
    try {
        var cookieHeader = ""
        // Cookies are joined with ";". An empty list, or joined text that is exactly "null",
        // leaves the header empty so no Cookie header is sent.
        cookieStore?.cookies?.let { cookies ->
            cookieHeader = cookies.joinToString(";")
            if (cookies.isEmpty() || cookieHeader.equals("null")) {
                cookieHeader = ""
            }
        }

        val headers = HashMap<String, String>()
        if (cookieHeader.isNotEmpty() && cookieHeader != "null") {
            headers["Cookie"] = cookieHeader
        }
        // A referer adds two headers: the referrer value and a flag marking the request as sent
        // from the SDK. With no referer, neither header is set.
        config.referer?.let {
            headers["referrer"] = it
            headers["referrer-from-sdk"] = "true"
        }

        val api = ApiService(MediastreamPlayerConfig().environment.url)

        val response = api.getMediaInfo(url, headers)
        if (response.isSuccessful) {
            return Triple(true, response.body(), "success")
        } else {
            // A missing error body and an empty error text both fall back to the same localized
            // message, or the English literal when msContext is null.
            if (response.errorBody() != null) {
                val errorBody = response.errorBody()?.string()
                if (!errorBody.isNullOrEmpty()) {
                    return Triple(false, null, errorBody)
                } else {
                    return Triple(
                        false,
                        null,
                        msContext?.getString(R.string.error_processing_request) ?: "There was an error processing your request"
                    )
                }
            } else {
                return Triple(
                    false,
                    null,
                    msContext?.getString(R.string.error_processing_request) ?: "There was an error processing your request"
                )
            }
        }
    } catch (e: Exception) {
        // Any exception is logged and turned into the same failure Triple, so callers only need to
        // check the first element.
        Log.e(TAG, "getMediaInfoFromAPI error: ${e.message}")
        return Triple(
            false,
            null,
            msContext?.getString(R.string.error_processing_request) ?: "There was an error processing your request"
        )
    }
}
