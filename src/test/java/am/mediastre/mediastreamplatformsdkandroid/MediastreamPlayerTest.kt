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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediastreamPlayerTest {
    private val server = MockWebServer()

    @Before
    fun startPlatform() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
                "/video/vod1.json" -> MockResponse().setBody(
                    """{"title":"Clip","src":{"hls":"${server.url("/media/clip.wav")}"}}"""
                )
                "/media/clip.wav" -> MockResponse().setBody(Buffer().write(wav(seconds = 1)))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        System.setProperty("platform.base.url", server.url("/").toString())
    }

    @After
    fun stopPlatform() {
        System.clearProperty("platform.base.url")
        server.shutdown()
    }

    @Test
    fun playsAVodOfThePlatformByIdToItsEnd() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        val playerView = PlayerView(activity)
        container.addView(playerView)
        activity.setContentView(container)
        val config = MediastreamPlayerConfig().apply {
            id = "vod1"
            type = MediastreamPlayerConfig.VideoTypes.VOD
        }
        val events = mutableListOf<String>()

        val player = MediastreamPlayer(activity, config, container, playerView)
        player.addPlayerCallback(Recorder(events))
        idleUntil { "onEnd" in events }

        assertEquals(listOf("onReady", "onPlay", "onEnd"), events.filter { it in setOf("onReady", "onPlay", "onEnd") }.distinct())
        assertEquals("Clip", player.mediaInfo?.title)
        player.releasePlayer()
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** A silent 16-bit mono PCM WAV file. */
    private fun wav(seconds: Int, sampleRate: Int = 8000): ByteArray {
        val dataSize = seconds * sampleRate * 2
        return ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataSize)
            .array()
    }

    private class Recorder(private val events: MutableList<String>) : MediastreamPlayerCallback {
        override fun playerViewReady(msplayerView: PlayerView?) { events += "playerViewReady" }
        override fun onPlay() { events += "onPlay" }
        override fun onPause() { events += "onPause" }
        override fun onReady() { events += "onReady" }
        override fun onEnd() { events += "onEnd" }
        override fun onPlayerClosed() { events += "onPlayerClosed" }
        override fun onBuffering() { events += "onBuffering" }
        override fun onError(error: String?) { events += "onError:$error" }
        override fun onNext() { events += "onNext" }
        override fun onPrevious() { events += "onPrevious" }
        override fun onFullscreen(enteredForPip: Boolean) { events += "onFullscreen" }
        override fun offFullscreen() { events += "offFullscreen" }
        override fun onNewSourceAdded(config: MediastreamPlayerConfig) { events += "onNewSourceAdded" }
        override fun onLocalSourceAdded() { events += "onLocalSourceAdded" }
        override fun onAdEvents(type: AdEvent.AdEventType) { events += "onAdEvents:$type" }
        override fun onAdErrorEvent(error: AdError) { events += "onAdErrorEvent" }
        override fun onConfigChange(config: MediastreamMiniPlayerConfig?) { events += "onConfigChange" }
        override fun onCastAvailable(state: Boolean?) { events += "onCastAvailable:$state" }
        override fun onCastSessionStarting() {}
        override fun onCastSessionStarted() {}
        override fun onCastSessionStartFailed() {}
        override fun onCastSessionEnding() {}
        override fun onCastSessionEnded() {}
        override fun onCastSessionResuming() {}
        override fun onCastSessionResumed() {}
        override fun onCastSessionResumeFailed() {}
        override fun onCastSessionSuspended() {}
        override fun onPlaybackErrors(error: JSONObject?) { events += "onPlaybackErrors" }
        override fun onEmbedErrors(error: JSONObject?) { events += "onEmbedErrors" }
        override fun onLiveAudioCurrentSongChanged(data: JSONObject?) {}
        override fun onDismissButton() { events += "onDismissButton" }
        override fun onPlayerReload() { events += "onPlayerReload" }
    }
}
