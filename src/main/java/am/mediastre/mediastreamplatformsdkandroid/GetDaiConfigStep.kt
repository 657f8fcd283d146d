/*
 * Fetches the DAI configuration for a manifest URL and turns the outcome into a Triple of success
 * flag, parsed body and message, so this call never throws to its caller.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import am.mediastre.mediastreamplatformsdkandroid.model.config.DaiConfigModel

internal suspend fun MediastreamPlayer.getDaiConfigStep(
    manifestUrl: String
): Triple<Boolean, DaiConfigModel?, String> {
    return try {
        // A new default MediastreamPlayerConfig supplies the environment URL, so the player's own
        // configured environment is not used here.
        val apiService = ApiService(MediastreamPlayerConfig().environment.url)
        val response = apiService.getDaiConfig(manifestUrl)
        if (response.isSuccessful) {
            Triple(true, response.body(), "success")
        } else {
            val errorMessage = response.errorBody()?.string()
            // A non-empty server error body is passed through as the message. Otherwise a
            // localized generic message is used, or the English text when msContext is null.
            if (!errorMessage.isNullOrEmpty()) {
                Triple(false, null, errorMessage)
            } else {
                Triple(
                    false,
                    null,
                    msContext?.getString(R.string.error_processing_request) ?: "There was an error processing your request"
                )
            }
        }
    } catch (e: Exception) {
        // Any exception from building the service or making the call gives this same generic
        // failure result.
        Triple(
            false,
            null,
            msContext?.getString(R.string.error_processing_request) ?: "There was an error processing your request"
        )
    }
}
