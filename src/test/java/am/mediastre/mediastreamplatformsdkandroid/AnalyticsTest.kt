package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.media3.common.Player
import com.comscore.streaming.StreamingAnalytics
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val platform = FakePlatform()
    private val screen by lazy { PlayerScreen() }
    /**
     * Requests to this path are the event posts; batches() counts only these, so config, media and
     * tracker requests never count as a batch.
     */
    private val intake = "/inbound/v1/event/register/"
    private val konodrac = ""","player":{"tracking":{"konodrac":{"enabled":true,"dataset_id":"ds1"}}}"""

    @Before
    fun startPlatform() {
        platform.start()
        // Every post succeeds with "{}" unless a test replaces this response, as the offline test
        // does with a 500.
        platform.json(intake, "{}")
    }

    @After
    fun stopPlatform() {
        platform.stop()
    }

    private fun config(id: String) = MediastreamPlayerConfig().apply {
        this.id = id
        type = MediastreamPlayerConfig.VideoTypes.VOD
    }

    /** The event batches the intake received, each as its data array. */
    private fun batches(): List<JSONArray> = platform.requests.filter { it.requestUrl!!.encodedPath == intake }
        .map { JSONObject(it.body.clone().readUtf8()).getJSONArray("data") }

    private fun JSONArray.events() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.names() = events().map { it.getString("name") }

    /**
     * Konodrac calls carry all their data in the query string, so they are read from the request
     * URL.
     */
    private fun konodracCalls(): List<HttpUrl> =
        platform.requests.filter { it.requestUrl!!.encodedPath == "/trackcl" }.map { it.requestUrl!! }

    /**
     * Throws if no call with that event arrived, which fails the test.
     */
    private fun konodracCall(event: String) = konodracCalls().first { it.queryParameter("event") == event }

    @Test
    fun theCollectorPostsThePlaybackEventsInBatchesAtPauseAndEnd() {
        platform.config("/video/vod1.json", seconds = 30)

        val player = screen.play(config("vod1").apply {
            accountID = "acc"
            // Looping stops the 30 s video from ending mid-test; repeat goes off only before the
            // last play, so content_end comes once, at 30 000 ms.
            loop = true
        })
        idleUntil { "onPlay" in screen.events }
        val exo = player.msPlayer!!
        exo.pause()
        // Waiting for an empty queue as well as one batch makes sure the pause went out in that
        // batch and is not queued for the next.
        idleUntil { batches().size == 1 && player.collector!!.eventsJsonArray.length() == 0 }
        // The seek event's from_position must equal this spot.
        val pausedAt = exo.currentPosition
        exo.seekTo(10_000)
        // Playing only after READY keeps the seek between two playing events in the second batch.
        idleUntil { exo.playbackState == Player.STATE_READY }
        exo.repeatMode = Player.REPEAT_MODE_OFF
        exo.play()
        idleUntil { batches().size == 2 }

        val (first, second) = batches()
        // A rebuffer during play is no pause; the user's is.
        assertEquals(listOf("player_loaded", "play"), first.names().take(2))
        assertEquals(listOf("playing", "pause"), first.names().takeLast(2))
        assertEquals(1, first.names().count { it == "pause" })
        assertEquals(listOf("playing", "seek", "playing", "content_end"), second.names().take(4))
        for (event in first.events() + second.events()) {
            val data = event.getJSONObject("data")
            assertEquals(listOf("p", "s", "u"), listOf("playback_id", "session_id", "unique_id").map { data.getString(it) })
            assertEquals("vod1" to "acc", event.getString("content_id") to event.getString("account_id"))
        }
        // Index 1 is the seek, per the order checked above.
        val seek = second.events()[1].getJSONObject("data")
        assertEquals(10_000L, seek.getLong("position"))
        assertEquals(pausedAt, seek.getLong("from_position"))
        assertEquals(30_000L, second.events()[3].getJSONObject("data").getLong("position"))
    }

    @Test
    fun eachTickPostsWhatIsQueuedAndAFailedOrOfflinePostKeepsTheQueue() {
        platform.config("/video/vod1.json", seconds = 30)
        val player = screen.play(config("vod1").apply { loop = true })
        idleUntil { "onPlay" in screen.events }
        val collector = player.collector!!
        // Only the test's ticks post: the collector's own 20 s timer would race them on a slow machine.
        collector.stopCollector()
        val manager = screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept to restore the network after the offline tick.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        fun sample() {
            // A tick during a rebuffer queues a buffering event instead.
            idleUntil { player.isPlaying }
            collector.track()
        }
        fun tick(posts: Int) {
            sample()
            idleUntil { batches().size == posts }
        }

        // The first post holds everything queued since load: player_loaded, play, playing.
        tick(1)
        idleUntil { collector.eventsJsonArray.length() == 0 }
        // With no active network the tick queues its event and posts nothing, so the batch count
        // stays at 1.
        connectivity.setActiveNetworkInfo(null)
        sample()
        shadowOf(Looper.getMainLooper()).idle()
        connectivity.setActiveNetworkInfo(network)
        // A 500 still counts as batch 2 in the request log, but its two events, the offline one
        // and this tick's, stay queued.
        platform.responses[intake] = { MockResponse().setResponseCode(500) }
        tick(2)
        idleUntil { collector.eventsJsonArray.length() == 2 }
        platform.json(intake, "{}")
        // Batch 3 resends the two kept events plus the new one: 2 + 1 = 3 playing events.
        tick(3)

        assertEquals(
            listOf(listOf("player_loaded", "play", "playing"), listOf("playing", "playing"), listOf("playing", "playing", "playing")),
            batches().map { it.names() }
        )
        val playing = batches()[0].events()[2].getJSONObject("data")
        // duration is the video's 30 s in ms.
        assertTrue(playing.has("relative_streamed_time") && playing.getLong("duration") == 30_000L)
        player.releasePlayer()
    }

    @Test
    fun comScoreGetsTheContentLabelsAndThePlaybackEvents() {
        // c2 comes from the base measurement URL's query and c3 from comscore_customs; both are
        // checked as session labels.
        platform.config("/video/vod1.json", seconds = 30, extra = ""","comscore_customs":{"c3":"custom"},""" +
            """"player":{"tracking":{"comscore":{"enabled":true,"base_measurement_url":"https://sb.example/p?c1=2&c2=1234"}}}""")
        // created is shared by every test; clearing it lets single() see only this player's
        // instance.
        StreamingAnalytics.created.clear()

        val player = screen.play(config("vod1").apply {
            accountID = "acc"
            loop = true
        })
        idleUntil { "onPlay" in screen.events }
        val exo = player.msPlayer!!
        exo.seekTo(5_000)
        idleUntil { exo.isPlaying }
        // The user's pause while the next seek buffers.
        exo.seekTo(10_000)
        exo.pause()
        idleUntil { "onPause" in screen.events && player.collector!!.eventsJsonArray.length() == 0 }
        // 5 s before the end, so the play that follows reaches end quickly.
        exo.seekTo(25_000)
        exo.repeatMode = Player.REPEAT_MODE_OFF
        exo.play()
        idleUntil { "onEnd" in screen.events && batches().size == 2 }

        val session = StreamingAnalytics.created.single().sessions.single()
        assertEquals(listOf("1234", "custom", "vod1", "video", "vc11"), listOf("c2", "c3", "ns_st_ci", "ns_st_ty", "ns_st_ct").map { session.labels[it] })
        // A seek during play is no pause; the user's is, also during a seek.
        assertEquals(listOf("play", "seekStart", "play", "seekStart", "pause", "seekStart", "play", "end"), session.events.filter { !it.startsWith("buffer") })
        assertEquals(1, screen.events.count { it == "onPause" })
        // The names go into the message so a failure shows the whole stream.
        assertEquals(batches().map { it.names() }.toString(), 1, batches().flatMap { it.names() }.count { it == "pause" })
    }

    @Test
    fun konodracGetsThePlaybackEventsWithItsDatasetChannelAndUser() {
        platform.config("/video/vod1.json", seconds = 30, extra = konodrac)

        val player = screen.play(config("vod1").apply {
            konodracChannel = "ch1"
            customerID = "user1"
            loop = true
        })
        idleUntil { "onPlay" in screen.events }
        val exo = player.msPlayer!!
        exo.seekTo(10_000)
        idleUntil { exo.isPlaying }
        exo.pause()
        // Fullscreen and mute happen while paused, so the mute call reads PAUSED.
        player.enterFullscreen()
        exo.volume = 0f
        exo.repeatMode = Player.REPEAT_MODE_OFF
        exo.play()
        idleUntil { "onEnd" in screen.events }
        // Release sends dispose, the last call this test waits for.
        player.releasePlayer()
        idleUntil { konodracCalls().any { it.queryParameter("event") == "dispose" } }

        val names = konodracCalls().map { it.queryParameter("event") }
        assertTrue(names.toString(), names.containsAll(listOf("mloaded", "firstplay", "seek", "pause", "fullscreen", "mute", "play", "endplay")))
        // The play that ends the seek is no new play; the one after the pause is.
        assertEquals(names.toString(), listOf(1, 1), listOf("firstplay", "play").map { event -> names.count { it == event } })
        // currentPosition is in whole seconds: the 10 000 ms seek reads "10".
        assertEquals(listOf("PLAYING", "10"), listOf("playerStatus", "currentPosition").map { konodracCall("seek").queryParameter(it) })
        assertEquals("PAUSED", konodracCall("mute").queryParameter("playerStatus"))
        for (call in konodracCalls()) {
            assertEquals(listOf("ds1", "vod1", "ch1", "VOD", "ANDROID", "user1"),
                listOf("dataset", "cid", "channel", "pageType", "sysEnv", "uid").map { call.queryParameter(it) })
            // Every sid begins with its own did and an underscore.
            assertTrue(call.queryParameter("sid")!!.startsWith(call.queryParameter("did")!! + "_"))
        }
    }

    @Test
    fun theKonodracHeartbeatCarriesThePositionOfThePeriodicTaskEvery50PlayedSeconds() {
        platform.config("/video/vod1.json", seconds = 30, extra = konodrac)
        val player = screen.play(config("vod1").apply { loop = true })
        // A full second plays before the 50 s run starts.
        idleUntil { player.playerCurrentTime >= 1000 }

        val before = player.playerCurrentTime / 1000
        // 50 s of looper time is one heartbeat period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        val after = player.playerCurrentTime / 1000
        player.releasePlayer()
        idleUntil { konodracCalls().any { it.queryParameter("event") == "mhb" } }

        val heartbeat = konodracCall("mhb")
        assertEquals(listOf("50", "PLAYING"), listOf("secsPlayed", "playerStatus").map { heartbeat.queryParameter(it) })
        // The 30 s video loops during those 50 s, so the heartbeat position matches the position
        // in seconds before or after the run, not 50.
        assertTrue(heartbeat.queryParameter("currentPosition")!!.toLong() in setOf(before, after))
    }

    @Test
    fun theNextMediaKeepsTheKonodracChannel() {
        platform.config("/video/vod1.json", extra = konodrac + ""","next":"vod2"""")
        platform.config("/video/vod2.json", extra = konodrac)

        val player = screen.play(config("vod1").apply {
            konodracChannel = "ch1"
            nextPrevAutomatically = true
        })
        idleUntil { "onPlay" in screen.events }
        player.next()
        idleUntil { konodracCalls().any { it.queryParameter("cid") == "vod2" } }

        // The channel is set on vod1's config only; vod2's calls must still carry it.
        assertEquals(setOf("ch1"), konodracCalls().map { it.queryParameter("channel") }.toSet())
    }

    @Test
    fun nothingIsSentWithoutTrackEnableTheKonodracSwitchOrThePlatformsIds() {
        platform.config("/video/tracked.json", extra = konodrac)
        platform.config("/video/untracked.json", extra = ""","player":{"tracking":{"konodrac":{"enabled":false,"dataset_id":"ds1"}}}""")
        platform.json("/video/anonymous.json", """{"title":"a","src":{"hls":"${platform.media(1)}"}}""")

        for (case in listOf(config("tracked"), config("untracked"), config("anonymous"))) {
            // Only the anonymous video turns tracking on, and its response has none of the
            // platform's ids; the other two have it off, so no batch may reach the intake.
            // Konodrac follows its own switch: tracked sends, untracked has it off.
            case.trackEnable = case.id == "anonymous"
            val screen = PlayerScreen()
            screen.play(case)
            idleUntil { "onEnd" in screen.events }
        }
        // Real time for any late background post to show up before asserting there were none.
        Thread.sleep(300)

        assertEquals(emptyList<JSONArray>(), batches())
        assertEquals(setOf("tracked"), konodracCalls().map { it.queryParameter("cid") }.toSet())
    }
}
