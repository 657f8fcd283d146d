/*
 * Sets up the world the player tests run in. FakePlatform answers HTTP from a MockWebServer,
 * publishes its root URL in the platform.base.url system property and records every request for
 * later assertions. PlayerScreen builds a Robolectric Activity holding a container and a
 * PlayerView, starts a MediastreamPlayer in them and attaches a Recorder, whose callback names
 * become the screen's events list. idleUntil drives the main looper while real time passes, so
 * tests can wait on conditions raised from other threads. FakePlatform.start must run before a
 * player is created and stop after it, since start sets the property and stop clears it.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The platform API on MockWebServer, reached through platform.base.url: media configs by path,
 * silent WAV media at /media/<seconds>s.wav, and every request it got.
 */
class FakePlatform {
    val server = MockWebServer()
    /**
     * Keyed by encoded URL path, without the query string. Each entry is a factory, so every hit
     * builds a new MockResponse. A test may add, replace or remove entries between requests.
     */
    val responses = mutableMapOf<String, () -> MockResponse>()
    /**
     * A CopyOnWriteArrayList, because the dispatcher appends on MockWebServer's own threads while
     * the test thread reads.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    fun start(): FakePlatform {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // encodedPath leaves out the query string, so /media/1s.wav?f=hls still matches
                // the WAV pattern, and config lookups ignore any query.
                val path = request.requestUrl!!.encodedPath
                // Any /media/<n>s.wav path gets a WAV of n seconds built on the spot. For example,
                // /media/5s.wav gives 5 * 8000 * 2 = 80000 data bytes. A name without digits, such
                // as /media/missing.wav, falls through to the map.
                Regex("/media/(\\d+)s\\.wav").matchEntire(path)?.let {
                    return MockResponse().setBody(Buffer().write(wav(it.groupValues[1].toInt())))
                }
                // Paths with no entry get 404, which tests use to make a config or medium
                // unavailable.
                return responses[path]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Set only after start, so the URL carries the port actually bound. server.url("/") ends
        // in a slash.
        System.setProperty("platform.base.url", server.url("/").toString())
        return this
    }

    fun stop() {
        // Cleared so that a later test in the same JVM does not read this server's URL.
        System.clearProperty("platform.base.url")
        server.shutdown()
    }

    fun media(seconds: Int) = server.url("/media/${seconds}s.wav").toString()

    /** Serves a media config at path, its src being a WAV of the given length in each format given. */
    fun config(path: String, seconds: Int = 1, extra: String = "", formats: List<String> = listOf("hls")) {
        // Every format key maps to the same WAV URL tagged with ?f=<format>. For example, formats
        // hls and dash with seconds 2 give
        // "hls":".../media/2s.wav?f=hls","dash":".../media/2s.wav?f=dash".
        val src = formats.joinToString(",") { "\"$it\":\"${media(seconds)}?f=$it\"" }
        // The title is the file name without .json, so /video/abc.json gets the title abc. extra
        // is pasted raw after the ids, so it must begin with a comma for the JSON to stay valid.
        json(path, """{"title":"${path.substringAfterLast('/').removeSuffix(".json")}","src":{$src},"MDSTRMPID":"p","MDSTRMSID":"s","MDSTRMUID":"u"$extra}""")
    }

    fun json(path: String, body: String, code: Int = 200) {
        // Registering the same path again replaces the earlier response; code sets the status, so
        // 404 or 500 can be served with a body.
        responses[path] = { MockResponse().setResponseCode(code).setBody(body) }
    }

    /**
     * Paths are in arrival order, with query strings dropped.
     */
    fun paths() = requests.map { it.requestUrl!!.encodedPath }
}

/** A silent 16-bit mono PCM WAV file. */
fun wav(seconds: Int, sampleRate: Int = 8000): ByteArray {
    // Each 16-bit sample on one channel takes two bytes, so 1 s at 8000 Hz is 16000 bytes.
    val dataSize = seconds * sampleRate * 2
    // ByteBuffer.allocate zero-fills, so the data after the 44-byte header is silence. The RIFF
    // size is the file length minus the 8 bytes of "RIFF" and that size field. The byte rate and
    // block align are sampleRate * 2 and 2, as for mono 16-bit.
    return ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(dataSize)
        .array()
}

/** Runs the main looper, with real time passing for the player's threads, until done or 60 s. */
fun idleUntil(done: () -> Boolean) {
    // When the 60 s deadline passes, the loop simply returns. Callers assert afterwards, so a
    // timeout shows up as a failed assertion rather than an exception.
    val deadline = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < deadline) {
        // idleFor advances the main looper's clock by 20 ms and runs the tasks that come due. The
        // sleep gives the other threads real time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/**
 * An Activity holding a container with a PlayerView, as an app lays out the player; with
 * sdkControls the PlayerView is the SDK's player_view_layout, whose controller is the SDK's controls.
 */
class PlayerScreen(sdkControls: Boolean = false) {
    /**
     * setup() takes the Activity through create, start and resume before any view is attached.
     */
    val controller = Robolectric.buildActivity(Activity::class.java).setup()
    val activity: Activity = controller.get()
    val container = FrameLayout(activity)
    val playerView: PlayerView = if (sdkControls) {
        // The container is passed as parent for layout params only. With attachToRoot false, init
        // does the adding.
        activity.layoutInflater.inflate(R.layout.player_view_layout, container, false) as PlayerView
    } else {
        PlayerView(activity)
    }
    private val recorder = Recorder()
    /**
     * A live view of the recorder's list, so callers can poll it inside idleUntil.
     */
    val events: List<String> get() = recorder.events

    /**
     * Runs at construction, so the view hierarchy is in place before play is called.
     */
    init {
        container.addView(playerView)
        activity.setContentView(container)
    }

    /**
     * Each call builds a new player on the same container and view and attaches the same recorder,
     * so events from several plays collect in one list.
     */
    fun play(config: MediastreamPlayerConfig): MediastreamPlayer =
        MediastreamPlayer(activity, config, container, playerView).also { it.addPlayerCallback(recorder) }
}

/** Records the name of every callback, with its argument where it has one. */
class Recorder : MediastreamPlayerCallback {
    /**
     * Appends from any thread and reads from idleUntil can interleave on this
     * CopyOnWriteArrayList.
     */
    val events = CopyOnWriteArrayList<String>()

    override fun playerViewReady(msplayerView: PlayerView?) { events += "playerViewReady" }
    override fun onPlay() { events += "onPlay" }
    override fun onPause() { events += "onPause" }
    override fun onReady() { events += "onReady" }
    override fun onEnd() { events += "onEnd" }
    override fun onPlayerClosed() { events += "onPlayerClosed" }
    override fun onBuffering() { events += "onBuffering" }
    /**
     * Callbacks with a value append it after a colon, such as onError:<message>, which tests match
     * with startsWith. A null value appears as the text null.
     */
    override fun onError(error: String?) { events += "onError:$error" }
    override fun onNext() { events += "onNext" }
    override fun onPrevious() { events += "onPrevious" }
    override fun nextEpisodeIncoming(nextEpisodeId: String) { events += "nextEpisodeIncoming:$nextEpisodeId" }
    override fun nextEpisodeLoadRequested(nextEpisodeId: String) { events += "nextEpisodeLoadRequested:$nextEpisodeId" }
    override fun onFullscreen(enteredForPip: Boolean) { events += "onFullscreen" }
    override fun offFullscreen() { events += "offFullscreen" }
    override fun onNewSourceAdded(config: MediastreamPlayerConfig) { events += "onNewSourceAdded:${config.id}" }
    override fun onLocalSourceAdded() { events += "onLocalSourceAdded" }
    override fun onAdEvents(type: AdEvent.AdEventType) { events += "onAdEvents:$type" }
    override fun onAdErrorEvent(error: AdError) { events += "onAdErrorEvent" }
    override fun onConfigChange(config: MediastreamMiniPlayerConfig?) { events += "onConfigChange" }
    override fun onCastAvailable(state: Boolean?) { events += "onCastAvailable:$state" }
    override fun onCastSessionStarting() { events += "onCastSessionStarting" }
    override fun onCastSessionStarted() { events += "onCastSessionStarted" }
    override fun onCastSessionStartFailed() { events += "onCastSessionStartFailed" }
    override fun onCastSessionEnding() { events += "onCastSessionEnding" }
    override fun onCastSessionEnded() { events += "onCastSessionEnded" }
    override fun onCastSessionResuming() { events += "onCastSessionResuming" }
    override fun onCastSessionResumed() { events += "onCastSessionResumed" }
    override fun onCastSessionResumeFailed() { events += "onCastSessionResumeFailed" }
    override fun onCastSessionSuspended() { events += "onCastSessionSuspended" }
    override fun onPlaybackErrors(error: JSONObject?) { events += "onPlaybackErrors" }
    override fun onEmbedErrors(error: JSONObject?) { events += "onEmbedErrors:$error" }
    override fun onLiveAudioCurrentSongChanged(data: JSONObject?) { events += "onLiveAudioCurrentSongChanged" }
    override fun onDismissButton() { events += "onDismissButton" }
    override fun onPlayerReload() { events += "onPlayerReload" }
}
