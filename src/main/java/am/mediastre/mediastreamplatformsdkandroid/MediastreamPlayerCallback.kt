/*
 * Declares the events a host app receives from the player: playback state, episode navigation,
 * fullscreen changes, new or local sources, ads, cast session lifecycle, error payloads as JSON,
 * live song changes, and dismiss or reload actions.
 */
package am.mediastre.mediastreamplatformsdkandroid

import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import org.json.JSONObject

interface MediastreamPlayerCallback {
    fun playerViewReady(msplayerView: PlayerView?)
    fun onPlay()
    fun onPause()
    fun onReady()
    fun onEnd()
    fun onPlayerClosed()
    fun onBuffering()
    fun onError(error: String?)
    fun onNext()
    fun onPrevious()
    /**
     * Has an empty default body, as does nextEpisodeLoadRequested, so these are the only two
     * members an implementer may skip.
     */
    fun nextEpisodeIncoming(nextEpisodeId: String) {}
    fun nextEpisodeLoadRequested(nextEpisodeId: String) {}
    /**
     * enteredForPip is false when a caller omits it.
     */
    fun onFullscreen(enteredForPip: Boolean = false)
    fun offFullscreen()
    fun onNewSourceAdded(config: MediastreamPlayerConfig)
    fun onLocalSourceAdded()
    fun onAdEvents(type: AdEvent.AdEventType)
    fun onAdErrorEvent(error: AdError)
    fun onConfigChange(config: MediastreamMiniPlayerConfig?)
    fun onCastAvailable(state: Boolean?)
    fun onCastSessionStarting()
    fun onCastSessionStarted()
    fun onCastSessionStartFailed()
    fun onCastSessionEnding()
    fun onCastSessionEnded()
    fun onCastSessionResuming()
    fun onCastSessionResumed()
    fun onCastSessionResumeFailed()
    fun onCastSessionSuspended()
    fun onPlaybackErrors(error: JSONObject?)
    fun onEmbedErrors(error: JSONObject?)
    fun onLiveAudioCurrentSongChanged(data: JSONObject?)
    fun onDismissButton()
    fun onPlayerReload()
}
