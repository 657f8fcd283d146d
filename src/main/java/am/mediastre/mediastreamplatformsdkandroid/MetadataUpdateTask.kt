package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Updates live metadata (now playing info). Exceptions other than cancellation are caught and
 * printed.
 */
internal class MetadataUpdateTask(private val player: MediastreamPlayer) {

    suspend fun run() {
        try {
            // isPlayingAd is read on the main thread; the result is null when msPlayer is null.
            val isAdPlaying = withContext(Dispatchers.Main) {
                player.msPlayer?.isPlayingAd
            }

            Log.e(player.TAG, "TimerCall: updateMetadataFromAPI() called: isAdPlaying: $isAdPlaying")
            // Skips the request when an ad is playing and also when there is no player (null), so
            // only a confirmed false continues.
            if (isAdPlaying != false) return

            val baseUrl = if (player.msConfig?.environment == MediastreamPlayerConfig.Environment.DEV) {
                MediastreamPlayer.StaticUrl.DEV.toString()
            } else {
                MediastreamPlayer.StaticUrl.PRODUCTION.toString()
            }
            // A null msConfig or id is written into the path as the text "null" rather than
            // stopping the request.
            val retrieveSongAPI = baseUrl + "/events/currentSong/" + player.msConfig?.id + ".json"
            Log.e(player.TAG, "TimerCall: retrieveSongAPI: $retrieveSongAPI")

            val result = player.retrieveCurrentSongAPI(retrieveSongAPI)
            player.applyMetadataUpdate(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including the network call and applyMetadataUpdate, is swallowed
            // here so the caller keeps running.
            e.printStackTrace()
        }
    }
}
