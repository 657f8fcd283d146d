/*
 * Hosts the SDK player in a screen built in code. onCreate wraps the SDK's inflated player view in
 * a FrameLayout, fills a MediastreamPlayerConfig from the launching intent's extras, creates the
 * MediastreamPlayer over that container and view, and registers one callback object. Every
 * callback method funnels into print, which appends the event's name to events and writes it to
 * standard output, so code holding the activity can read the sequence of events afterwards.
 * onDestroy releases the player before the activity itself is torn down.
 */
package example

import am.mediastre.mediastreamplatformsdkandroid.MediastreamMiniPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.R
import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import org.json.JSONObject

/**
 * The SDK's example: an app's screen that plays the media its intent names (id and type, or a
 * URL in src) and prints every event the player reports.
 */
class ExampleActivity : Activity() {
    /**
     * Event names in arrival order, appended only by print, e.g. ["playerViewReady", "onReady",
     * "onPlay"]; public so that whatever holds the activity can inspect what the player reported.
     */
    val events = mutableListOf<String>()
    /**
     * Assigned in onCreate and read in onDestroy, so onDestroy relies on onCreate having built the
     * player.
     */
    private lateinit var player: MediastreamPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The player gets this container as well as the view: fullscreen resizes the container
        // rather than the view, and reels use it as their host.
        val container = FrameLayout(this)
        // The SDK's player view layout: a PlayerView whose controller is the SDK's controls.
        val playerView = layoutInflater.inflate(R.layout.player_view_layout, container, false) as PlayerView
        // Inflated with attachToRoot false, so the view takes the container's layout params but
        // must be added by hand.
        container.addView(playerView)
        setContentView(container)

        // Absent extras fall back to type "video", environment PRODUCTION and showControls true;
        // id and src stay null. Environment.valueOf is case-sensitive and throws
        // IllegalArgumentException for a string that names no constant.
        val config = MediastreamPlayerConfig().apply {
            id = intent.getStringExtra("id")
            type = MediastreamPlayerConfig.VideoTypes.fromKey(intent.getStringExtra("type") ?: "video")
            environment = MediastreamPlayerConfig.Environment.valueOf(intent.getStringExtra("environment") ?: "PRODUCTION")
            // A non-empty src makes the player play that URL directly and skip the platform lookup
            // of id.
            src = intent.getStringExtra("src")
            showControls = intent.getBooleanExtra("showControls", true)
        }
        // Unless the config carries a customPlayerView, the player uses playerView as it is. Its
        // setup coroutine is dispatched to the main looper, so it runs after onCreate returns and
        // the callback below is already registered.
        player = MediastreamPlayer(this, config, container, playerView)
        // Each method only records its name, plus its argument for those that carry data, so
        // events shows which callbacks fired and in what order.
        player.addPlayerCallback(object : MediastreamPlayerCallback {
            override fun playerViewReady(msplayerView: PlayerView?) = print("playerViewReady")
            override fun onPlay() = print("onPlay")
            override fun onPause() = print("onPause")
            override fun onReady() = print("onReady")
            override fun onEnd() = print("onEnd")
            override fun onPlayerClosed() = print("onPlayerClosed")
            override fun onBuffering() = print("onBuffering")
            override fun onError(error: String?) = print("onError: $error")
            override fun onNext() = print("onNext")
            override fun onPrevious() = print("onPrevious")
            override fun nextEpisodeIncoming(nextEpisodeId: String) = print("nextEpisodeIncoming: $nextEpisodeId")
            override fun nextEpisodeLoadRequested(nextEpisodeId: String) = print("nextEpisodeLoadRequested: $nextEpisodeId")
            // enteredForPip is dropped, so a PiP entry and an ordinary fullscreen entry record the
            // same name.
            override fun onFullscreen(enteredForPip: Boolean) = print("onFullscreen")
            override fun offFullscreen() = print("offFullscreen")
            override fun onNewSourceAdded(config: MediastreamPlayerConfig) = print("onNewSourceAdded: ${config.id}")
            override fun onLocalSourceAdded() = print("onLocalSourceAdded")
            override fun onAdEvents(type: AdEvent.AdEventType) = print("onAdEvents: $type")
            override fun onAdErrorEvent(error: AdError) = print("onAdErrorEvent: ${error.message}")
            override fun onConfigChange(config: MediastreamMiniPlayerConfig?) = print("onConfigChange")
            override fun onCastAvailable(state: Boolean?) = print("onCastAvailable: $state")
            override fun onCastSessionStarting() = print("onCastSessionStarting")
            override fun onCastSessionStarted() = print("onCastSessionStarted")
            override fun onCastSessionStartFailed() = print("onCastSessionStartFailed")
            override fun onCastSessionEnding() = print("onCastSessionEnding")
            override fun onCastSessionEnded() = print("onCastSessionEnded")
            override fun onCastSessionResuming() = print("onCastSessionResuming")
            override fun onCastSessionResumed() = print("onCastSessionResumed")
            override fun onCastSessionResumeFailed() = print("onCastSessionResumeFailed")
            override fun onCastSessionSuspended() = print("onCastSessionSuspended")
            override fun onPlaybackErrors(error: JSONObject?) = print("onPlaybackErrors: $error")
            override fun onEmbedErrors(error: JSONObject?) = print("onEmbedErrors: $error")
            override fun onLiveAudioCurrentSongChanged(data: JSONObject?) = print("onLiveAudioCurrentSongChanged: $data")
            override fun onDismissButton() = print("onDismissButton")
            override fun onPlayerReload() = print("onPlayerReload")
        })
    }

    override fun onDestroy() {
        // Released before super.onDestroy: releasePlayer sends onPlayerClosed to this callback,
        // which still prints into events, and unregisters the player's lifecycle callbacks from
        // the application.
        player.releasePlayer()
        super.onDestroy()
    }

    /**
     * Single sink for all callbacks: the name goes into events first, then to standard output with
     * the prefix "event: ".
     */
    private fun print(event: String) {
        events += event
        println("event: $event")
    }
}
