/*
 * Fetches the current-song payload and turns every outcome into a Triple of success flag, body
 * text and message, catching exceptions instead of throwing them to the caller.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import android.util.Log

internal class CurrentSongRequest(
    private val url: String,
    private val player: MediastreamPlayer
) {
    suspend operator fun invoke(): Triple<Boolean, String?, String> {
        return try {
            // Each call builds its own ApiService from the environment of a freshly constructed
            // MediastreamPlayerConfig.
            val api = ApiService(MediastreamPlayerConfig().environment.url)
            val response = api.retrieveCurrentSong(url)
            // A successful status with no body counts as a failure and takes the error-body path.
            if (response.isSuccessful && response.body() != null) {
                val responseString = response.body()?.string()
                Triple(true, responseString, "success")
            } else {
                // The error body can only be read once, so keep it for both the log and the result.
                val errorStr = response.errorBody()?.string()
                Log.e(player.TAG, "TimerCall: retrieveCurrentSongAPI: Error response: $errorStr")
                // A null error body, like an empty one, gives the localized generic message, or
                // the fixed English text when msContext is null.
                if (response.errorBody() == null) {
                    val msg = player.msContext?.getString(R.string.error_processing_request)
                        ?: "There was an error processing your request"
                    Triple(false, null, msg)
                } else {
                    if(!errorStr.isNullOrEmpty())
                        Triple(false, null, errorStr)
                    else
                    {
                        val msg = player.msContext?.getString(R.string.error_processing_request)
                            ?: "There was an error processing your request"
                        Triple(false, null, msg)
                    }
                }
            }
        } catch (error: Exception) {
            // Failures thrown during the request are logged by message only and reported as a
            // failed Triple with the generic message.
            Log.e(player.TAG, "TimerCall: retrieveCurrentSongAPI error: ${error.message}")
            val msg = player.msContext?.getString(R.string.error_processing_request)
                ?: "There was an error processing your request"
            Triple(false, null, msg)
        }
    }
}
