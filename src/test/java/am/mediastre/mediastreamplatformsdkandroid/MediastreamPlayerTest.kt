/*
 * Plays media through MediastreamPlayer on a PlayerScreen against FakePlatform. Each test serves
 * media configs and media, starts playback from a MediastreamPlayerConfig, and then reads the
 * screen's event names, the player's state and the requests the server saw. The tests cover VOD,
 * live and episode lookups by id with their query parameters and headers, the choice of source,
 * start position and autoplay, direct URLs, the calls an app makes, error paths and the ad-blocker
 * dialog. MediastreamPlayerLoadControl's start thresholds are also checked on their own. A default
 * cookie handler installed by a test is cleared after each test, so it cannot leak into the next.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultAllocator
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class MediastreamPlayerTest {
    private val platform = FakePlatform()
    private val screen by lazy { PlayerScreen() }

    @Before
    fun startPlatform() {
        platform.start()
    }

    @After
    fun stopPlatform() {
        CookieHandler.setDefault(null)
        platform.stop()
    }

    /**
     * type defaults to VOD; the id picks which media config path the platform serves.
     */
    private fun config(id: String, type: MediastreamPlayerConfig.VideoTypes = MediastreamPlayerConfig.VideoTypes.VOD) =
        MediastreamPlayerConfig().apply {
            this.id = id
            this.type = type
        }

    @Test
    fun playsAVodOfThePlatformByIdToItsEnd() {
        // A source that is null or a list is none.
        platform.json("/video/vod1.json", """{"title":"vod1","src":{"hls":"${platform.media(1)}","mpd":null,"mp4":[]},"MDSTRMPID":"p","MDSTRMSID":"s","MDSTRMUID":"u"}""")

        val player = screen.play(config("vod1"))
        idleUntil { "onEnd" in screen.events }

        // distinct() drops repeats, so the check is on the order in which each event first
        // appeared.
        assertEquals(
            listOf("playerViewReady", "onReady", "onPlay", "onEnd"),
            screen.events.filter { it in setOf("playerViewReady", "onReady", "onPlay", "onEnd") }.distinct()
        )
        assertEquals("vod1", player.mediaInfo?.title)
    }

    @Test
    fun theLoadControlStartsPlaybackAtItsOwnThresholds() {
        // The cases show that 1 s of buffer starts playback when not rebuffering, while after a
        // rebuffer 2 s is too little and 3 s is enough. This matches the 1_000 and 3_000 arguments
        // read as milliseconds.
        val control = MediastreamPlayerLoadControl(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), 15_000, 30_000, 1_000, 3_000, null)

        // Buffered durations are given in microseconds, at speed 1 and with no live target offset
        // (C.TIME_UNSET).
        assertEquals(listOf(true, false, true), listOf(1_000_000L to false, 2_000_000L to true, 3_000_000L to true).map { (buffered, rebuffering) ->
            control.shouldStartPlayback(buffered, 1f, rebuffering, C.TIME_UNSET)
        })
    }

    @Test
    fun playsLiveAndEpisodesByIdAsTheAppIdentifiesItself() {
        platform.config("/live-stream/live1.json")
        platform.config("/episode/ep1.json")
        // A default CookieManager holding a session cookie for the server, so the platform request
        // is expected to carry it; stopPlatform clears it again.
        CookieHandler.setDefault(CookieManager().apply {
            cookieStore.add(URI(platform.server.url("/").toString()), HttpCookie("session", "abc"))
        })

        // Each type gets a new screen, so each player's events are read on their own.
        for ((id, type) in listOf("live1" to MediastreamPlayerConfig.VideoTypes.LIVE, "ep1" to MediastreamPlayerConfig.VideoTypes.EPISODE)) {
            val screen = PlayerScreen()
            screen.play(config(id, type).apply {
                accountID = "acc"
                playerId = "pl1"
                accessToken = "tok"
                referer = "https://app.example/page"
            })
            idleUntil { "onPlay" in screen.events }
            assertTrue(id, "onReady" in screen.events && "onPlay" in screen.events)
        }

        // The episode request carries the player id and access token as query parameters, the
        // referer in a referrer header with referrer-from-sdk set to true, and the cookie in
        // HttpCookie's version-1 form session="abc".
        val request = platform.requests.first { it.requestUrl!!.encodedPath == "/episode/ep1.json" }
        assertEquals("pl1", request.requestUrl!!.queryParameter("player"))
        assertEquals("tok", request.requestUrl!!.queryParameter("access_token"))
        assertEquals("https://app.example/page", request.getHeader("referrer"))
        assertEquals("true", request.getHeader("referrer-from-sdk"))
        assertEquals("session=\"abc\"", request.getHeader("Cookie"))
    }

    @Test
    fun choosesTheSourceByVideoFormatAndPlayerType() {
        // vod1 offers hls, mp4 and mp3; aod1 offers only mp4 and mp3.
        platform.config("/video/vod1.json", formats = listOf("hls", "mp4", "mp3"))
        platform.config("/video/aod1.json", formats = listOf("mp4", "mp3"))
        // Expected: videoFormat MP4 picks mp4, the defaults pick hls, and the AUDIO player type
        // picks mp3 even where mp4 exists.
        val cases = mapOf(
            config("vod1").apply { videoFormat = MediastreamPlayerConfig.AudioVideoFormat.MP4 } to "mp4",
            config("vod1") to "hls",
            config("aod1").apply { playerType = MediastreamPlayerConfig.PlayerType.AUDIO } to "mp3"
        )
        for ((case, format) in cases) {
            val player = screen.play(case)
            idleUntil { player.msMediaItem != null }
            // The chosen source's format is read back from its f query parameter.
            assertEquals(format, player.msMediaItem?.localConfiguration?.uri?.getQueryParameter("f"))
            // Released before the next case reuses the same screen.
            player.releasePlayer()
        }
    }

    @Test
    fun startAtAndAutoplayHold() {
        platform.config("/video/vod1.json", seconds = 5)

        // startAt is in seconds: 3 gives position 3000 ms, held there because autoplay is off.
        val player = screen.play(config("vod1").apply {
            startAt = 3
            autoplay = false
        })
        idleUntil { "onReady" in screen.events }

        assertFalse("onPlay" in screen.events)
        assertEquals(3000L, player.msPlayer!!.currentPosition)
    }

    @Test
    fun playsADirectUrlWithoutThePlatform() {
        // A src and no id: only the media file is fetched, no media config is requested, and no
        // collector is made.
        val player = screen.play(MediastreamPlayerConfig().apply { src = platform.media(1) })
        idleUntil { "onEnd" in screen.events }

        assertTrue("onLocalSourceAdded" in screen.events && "onEnd" in screen.events)
        assertEquals(listOf("/media/1s.wav"), platform.paths().distinct())
        assertNull(player.collector)
    }

    @Test
    fun theAppsCallsOnAPlayingPlayer() {
        // 30 s long so the seeks below stay inside the media; vod1 names vod2 as next and vod0 as
        // previous.
        platform.config("/video/vod1.json", seconds = 30, extra = ""","next":"vod2","prev":"vod0"""")
        platform.config("/video/vod2.json")
        platform.config("/video/vod0.json")
        val player = screen.play(config("vod1").apply {
            loadNextAutomatically = true
            autoplay = false
        })
        idleUntil { "onReady" in screen.events }
        val exo = player.msPlayer!!

        // From 0: +10 000 ms gives 10 000, then −4 000 gives 6 000.
        player.seekForward(10_000)
        assertEquals(10_000L, exo.currentPosition)
        player.seekBackward(4_000)
        assertEquals(6_000L, exo.currentPosition)
        player.changeSpeed(1.5f)
        assertEquals(1.5f, exo.playbackParameters.speed)
        exo.play()
        idleUntil { "onPlay" in screen.events }
        exo.pause()
        idleUntil { "onPause" in screen.events }

        // next() and previous() only report their events here; nothing loads until
        // handleNextButtonClick, which, with loadNextAutomatically on, requests vod2.
        player.next()
        player.previous()
        assertEquals(listOf("onNext", "onPrevious"), screen.events.filter { it == "onNext" || it == "onPrevious" })
        player.handleNextButtonClick()
        idleUntil { "/video/vod2.json" in platform.paths() && player.mediaInfo?.title == "vod2" }
        assertTrue("nextEpisodeLoadRequested:vod2" in screen.events && "onNewSourceAdded:vod2" in screen.events)
        // Back to vod1 so that playPrev finds vod0 as its previous.
        player.reloadPlayer(config("vod1"))
        idleUntil { player.mediaInfo?.title == "vod1" }
        player.playPrev()
        idleUntil { player.mediaInfo?.title == "vod0" }
        assertTrue("onPlayerReload" in screen.events && "onNewSourceAdded:vod0" in screen.events)

        player.releasePlayer()
        assertTrue("onPlayerClosed" in screen.events)
        assertNull(player.msPlayer)
    }

    @Test
    fun anErrorBodyFromTheApiReachesOnError() {
        // A 404 whose JSON carries a message; onError is expected with exactly that message.
        platform.json("/video/gone.json", """{"status":"ERROR","message":"Media 'gone' does not exist"}""", 404)

        screen.play(config("gone"))
        idleUntil { screen.events.any { it.startsWith("onError") } }

        assertTrue("onError:Media 'gone' does not exist" in screen.events)
    }

    @Test
    fun aMediaConfigWithNothingToPlayShowsItsMessageUntilDismissed() {
        // src is an empty object, so there is nothing to play.
        platform.json("/video/empty.json", """{"title":"Empty","src":{}}""")

        val player = screen.play(config("empty"))
        idleUntil { player.msplayerView?.findViewById<View>(R.id.message_layout) != null }
        val message = player.msplayerView!!.findViewById<RelativeLayout>(R.id.message_layout)

        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(screen.activity.getString(R.string.error_processing_request), message.findViewById<TextView>(R.id.message_text_view).text)
        // The first load shows the message inside the view and reports no error; the reload below
        // reports the same text through onError instead.
        assertFalse(screen.events.any { it.startsWith("onError") })
        message.findViewById<View>(R.id.message_dismiss_button).performClick()
        assertNull(player.msplayerView!!.findViewById(R.id.message_layout))

        player.reloadPlayer(config("empty"))
        idleUntil { screen.events.any { it.startsWith("onError") } }
        assertTrue("onError:${screen.activity.getString(R.string.error_processing_request)}" in screen.events)
    }

    @Test
    fun embedErrorsReachOnEmbedErrorsWhenTheConfigReloads() {
        // A 403 with an errors object: the first load reports only onError, and a reload is
        // expected to pass the errors JSON to onEmbedErrors.
        platform.json("/video/geo.json", """{"message":"Not in your country","errors":{"geo":true}}""", 403)

        val player = screen.play(config("geo"))
        idleUntil { screen.events.any { it.startsWith("onError") } }
        assertFalse(screen.events.any { it.startsWith("onEmbedErrors") })
        player.reloadPlayer(config("geo"))
        idleUntil { screen.events.any { it.startsWith("onEmbedErrors") } }

        assertTrue("onEmbedErrors:{\"geo\":true}" in screen.events)
    }

    @Test
    fun anUnreachableAdHostBringsTheAdBlockerDialog() {
        platform.config("/video/ads.json", extra = ""","player":{"adblock_detector":true}""")
        // The server's root path answers by dropping the connection, which is the unreachable host
        // this test needs.
        platform.responses["/"] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }

        screen.play(config("ads"))
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(screen.activity.getString(R.string.ad_blocker_message), org.robolectric.Shadows.shadowOf(dialog).message)

        // Config requests so far; the positive button is expected to fetch the media config
        // exactly once more.
        val configRequests = platform.paths().count { it == "/video/ads.json" }
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { platform.paths().count { it == "/video/ads.json" } > configRequests }
        assertEquals(configRequests + 1, platform.paths().count { it == "/video/ads.json" })

        // The retry meets the same unreachable host and shows a new dialog; its negative button
        // closes the player.
        idleUntil { ShadowDialog.getLatestDialog() != dialog }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { "onPlayerClosed" in screen.events }
        assertTrue("onPlayerClosed" in screen.events)
    }

    @Test
    fun aPlaybackFailureReachesOnErrorAndOnPlaybackErrors() {
        // The config is well formed, but its hls source points at media that is expected to fail
        // to load.
        platform.json("/video/broken.json", """{"title":"Broken","src":{"hls":"${platform.server.url("/media/missing.wav")}"}}""")

        screen.play(config("broken"))
        idleUntil { "onPlaybackErrors" in screen.events }

        assertTrue(screen.events.any { it.startsWith("onError:") } && "onPlaybackErrors" in screen.events)
    }
}
