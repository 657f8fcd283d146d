/*
 * Turns a now-playing lookup result into a song-change notification for live audio. Only a
 * successful result carrying a JSON body is processed, and failed results are ignored. The
 * song_code in the body is compared with lastFetchedSongCode, which persists on the player between
 * calls. Only a different code calls onLiveAudioCurrentSongChanged on every registered callback,
 * passing artist, poster, song and song_code.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

internal suspend fun MediastreamPlayer.applyMetadataUpdate(result: Triple<Boolean, String?, String>) {
    when (result.first) {
        true -> {
            Log.e(TAG, "TimerCall: currentSongResponse: ${result.second}")
            result.second?.let { currentSongResponse ->
                val currentSongJSON = JSONObject(currentSongResponse)
                // A missing song_code reads as "" and is compared against lastFetchedSongCode like
                // any other code.
                val newSongCode = currentSongJSON.optString("song_code", "")
                val dataToSend = JSONObject()

                // The title is read from song_code and falls back to mediaTitle only when the key
                // is absent. An empty value is replaced further down.
                var updatedMediaTitle = currentSongJSON.optString("song_code", mediaTitle)
                var updatedMediaPoster = currentSongJSON.optString("image_src", "")
                dataToSend.put("artist", currentSongJSON.optString("artist_code", ""))

                Log.e(
                    "TAG",
                    "TimerCall: newSongCode: $newSongCode, lastFetchedSongCode: ${this.lastFetchedSongCode}"
                )

                if (newSongCode != this.lastFetchedSongCode) {
                    // Stored before the payload is built, so the same code arriving on later calls
                    // sends nothing.
                    this.lastFetchedSongCode = newSongCode

                    if (currentSongJSON.has("image_src")) {
                        // DEV selects the DEV crop base, and any other or missing environment uses
                        // PRODUCTION. For example, image_src "a.jpg" becomes the base followed by
                        // "/a.jpg".
                        val baseUrl =
                            if (msConfig?.environment == MediastreamPlayerConfig.Environment.DEV) {
                                MediastreamPlayer.NowPlayingCropUrl.DEV.toString()
                            } else {
                                MediastreamPlayer.NowPlayingCropUrl.PRODUCTION.toString()
                            }

                        try {
                            val posterUrl = URL(
                                baseUrl + "/" + currentSongJSON.getString("image_src")
                            )
                            dataToSend.put("poster", posterUrl)
                        } catch (e: MalformedURLException) {
                            e.printStackTrace()
                        }
                    } else {
                        dataToSend.put("poster", msConfig?.notificationImageUrl)
                    }

                    if (updatedMediaTitle.isNullOrEmpty()) {
                        updatedMediaTitle = mediaTitle
                    }
                    // An image_src that is present but empty overrides any poster set above with
                    // notificationImageUrl, or with "" when none is configured.
                    if (updatedMediaPoster.isNullOrEmpty()) {
                        updatedMediaPoster = msConfig?.notificationImageUrl.orEmpty()
                        dataToSend.put("poster", updatedMediaPoster)
                    }

                    dataToSend.put("song", updatedMediaTitle)
                    dataToSend.put("song_code", newSongCode)

                    msCallbacks.forEach { it.onLiveAudioCurrentSongChanged(dataToSend) }
                }
            }
        }
        else -> {}
    }
}
