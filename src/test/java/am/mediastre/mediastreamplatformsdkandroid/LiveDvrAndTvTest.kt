/*
 * Robolectric tests of live DVR playback and TV key handling, against a fake platform that serves
 * a sliding live HLS playlist. The playlist is computed on each request from the time since the
 * test instance was created, so its window moves forward during a test and the player sees a live,
 * seekable item. liveDvr plays that stream with DVR on and waits until the duration is known. tv
 * switches the UI mode to television, and press sends a key-down and key-up pair to a view. The
 * tests cover seeking back and returning to live, D-pad seeking on the time bar, focus moves, and
 * the DVR badge of the custom control view.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import am.mediastre.mediastreamplatformsdkandroid.utils.MediastreamTimeBar
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platformstub.fmp4
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveDvrAndTvTest {
    private val platform = FakePlatform()
    private val screen by lazy { PlayerScreen(sdkControls = true) }
    /**
     * The time origin of the fake live stream; the playlist's first segment number is the count of
     * whole 2 s steps since this moment.
     */
    private val started = System.currentTimeMillis()

    @Before
    fun startPlatform() {
        platform.start()
        // A sliding live HLS window of ten 2 s segments, one more every 2 s.
        platform.responses["/live/dvr.m3u8"] = {
            val first = (System.currentTimeMillis() - started) / 2000
            MockResponse().setBody(buildString {
                // MEDIA-SEQUENCE moves with first, so each refresh drops the oldest segment and
                // adds one; for example, 5 s after start, first = 5000 / 2000 = 2 and the window
                // is seg2 to seg11.
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$first\n")
                // Every segment opens with a discontinuity, so the number of discontinuities
                // before the window equals first, and DISCONTINUITY-SEQUENCE keeps to that.
                append("#EXT-X-DISCONTINUITY-SEQUENCE:$first\n")
                for (i in first until first + 10) append("#EXT-X-DISCONTINUITY\n#EXTINF:2.000,\n/live/seg$i.mp4\n")
            })
        }
        // One 2 s fragmented MP4, built once and served under every name; only seg0 to seg99
        // exist, which covers the window while first stays at 90 or below, about three minutes.
        val segment = fmp4(2.0, null)
        for (i in 0 until 100) platform.responses["/live/seg$i.mp4"] = { MockResponse().setBody(Buffer().write(segment)) }
        // The live config points its HLS source at the mock server's playlist.
        platform.json("/live-stream/live1.json", """{"title":"live1","src":{"hls":"${platform.server.url("/live/dvr.m3u8")}"}}""")
    }

    @After
    fun stopPlatform() = platform.stop()

    /**
     * Called before screen is first used, so the lazy screen and its player are created already in
     * TV mode.
     */
    private fun tv() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    /**
     * The default block sets windowDvr = 1; liveDvr {} leaves the window unset, and other blocks
     * can set a start and end instead.
     */
    private fun liveDvr(window: MediastreamPlayerConfig.() -> Unit = { windowDvr = 1 }): MediastreamPlayer = screen.play(MediastreamPlayerConfig().apply {
        id = "live1"
        type = MediastreamPlayerConfig.VideoTypes.LIVE
        dvr = true
        window()
    }).also { player -> idleUntil { "onPlay" in screen.events && player.msPlayer!!.duration != C.TIME_UNSET } }

    /**
     * How many milliseconds the playhead is behind the end of the live window; it grows when
     * seeking back.
     */
    private fun androidx.media3.common.Player.behindLive() = duration - currentPosition

    /**
     * Returns whether the down event was handled; the up event's result is dropped.
     */
    private fun View.press(keyCode: Int) =
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode)).also { dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode)) }

    @Test
    fun aLiveDvrStreamSeeksBackInItsWindowAndTheButtonReturnsToLive() {
        val player = liveDvr()
        val exo = player.msPlayer!!
        // The sliding playlist makes the item both live and seekable.
        assertTrue(exo.isCurrentMediaItemLive && exo.isCurrentMediaItemSeekable)
        // The DVR timeline comes from the configured window (60 000 ms), not from the stream's own
        // span of ten 2 s segments (20 s).
        assertEquals(60_000L, player.dvrStateManager.fictitiousTimelineDuration)
        val view = screen.playerView
        val backToLive = view.findViewById<View>(R.id.btn_back_to_live)
        assertEquals(View.VISIBLE, backToLive.visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btn_back_ten).visibility)

        // The check asks only for more than 8 s of extra distance behind live after the back
        // button, which leaves slack for the window moving.
        val offset = exo.behindLive()
        view.findViewById<View>(R.id.btn_back_ten).performClick()
        idleUntil { exo.behindLive() > offset + 8_000 }
        assertTrue(exo.behindLive() > offset + 8_000)

        // Back to live brings the playhead within 10 s of the window end and leaves DVR mode.
        backToLive.performClick()
        idleUntil { exo.behindLive() < 10_000 }
        assertTrue(exo.behindLive() < 10_000)
        assertFalse(player.dvrStateManager.isDvrMode)
    }

    @Test
    fun onTvTheTimeBarSeeksWithTheDpadOnlyWhenConfirmed() {
        tv()
        // A start and end given one minute apart yield the same 60 000 ms timeline as windowDvr =
        // 1.
        val player = liveDvr { dvrStart = "2024-05-01T10:00:00"; dvrEnd = "2024-05-01T10:01:00" }
        assertEquals(60_000L, player.dvrStateManager.fictitiousTimelineDuration)
        val exo = player.msPlayer!!
        val bar = screen.playerView.findViewById<MediastreamTimeBar>(androidx.media3.ui.R.id.exo_progress)
        val label = screen.playerView.findViewById<TextView>(androidx.media3.ui.R.id.exo_position)
        // The bar must hold focus to get the key events.
        bar.requestFocus()

        // Off DVR mode the thumb starts at the live edge of the fictitious 60 s timeline: a step is 3 s.
        assertTrue(bar.press(KeyEvent.KEYCODE_DPAD_LEFT))
        // Two presses from 60 s at 3 s each give 60 − 6 = 54, shown as 00:54; the seek is only
        // pending at this point.
        bar.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("00:54", label.text.toString())
        // While a D-pad seek is pending, the label keeps its value, and text set from outside
        // doesn't stick.
        label.text = "00:10"
        assertEquals("00:54", label.text.toString())
        // BACK drops the pending seek without entering DVR mode.
        bar.press(KeyEvent.KEYCODE_BACK)
        assertFalse(player.dvrStateManager.isDvrMode)

        // While the next overlay is up, the bar refuses the key and returns false.
        player.isNextOverlayVisible = true
        assertFalse(bar.press(KeyEvent.KEYCODE_DPAD_LEFT))
        player.isNextOverlayVisible = false

        // Six 3 s steps back from the live edge, then CENTER confirms: DVR mode turns on and the
        // player seeks, so it ends more than 8 s further behind live.
        val offset = exo.behindLive()
        repeat(6) { bar.press(KeyEvent.KEYCODE_DPAD_LEFT) }
        bar.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.dvrStateManager.isDvrMode)
        idleUntil { exo.behindLive() > offset + 8_000 }
        assertTrue(exo.behindLive() > offset + 8_000)

        screen.playerView.findViewById<View>(R.id.btn_back_to_live).performClick()
        assertFalse(player.dvrStateManager.isDvrMode)
    }

    @Test
    fun onTvADvrWithNoWindowOfItsOwnSeeksInTheStreamsWindow() {
        tv()
        // With no window of its own, the DVR timeline waits for the stream's duration and then
        // equals it.
        val player = liveDvr {}
        idleUntil { player.dvrStateManager.fictitiousTimelineDuration > 0 }

        assertEquals(player.msPlayer!!.duration, player.dvrStateManager.fictitiousTimelineDuration)
        val bar = screen.playerView.findViewById<MediastreamTimeBar>(androidx.media3.ui.R.id.exo_progress)
        bar.requestFocus()
        // The key is handled, so seeking works on that fallback timeline.
        assertTrue(bar.press(KeyEvent.KEYCODE_DPAD_LEFT))
    }

    @Test
    fun onTvTheDpadMovesBetweenEnabledControlsAndTheItgOverlayGetsTheKeysFirst() {
        tv()
        // The extra JSON turns the ITG overlay on; autoplay is off, so the play/pause caption
        // starts as Play.
        platform.config("/video/vod1.json", seconds = 20, extra = ""","itg":{"enabled":true,"accountId":"a","channel":"c"}""")
        val player = screen.play(MediastreamPlayerConfig().apply { id = "vod1"; autoplay = false })
        idleUntil { "onReady" in screen.events }
        val view = screen.playerView
        val playPause = view.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)
        val prev = view.findViewById<View>(R.id.prev_btn)
        // A VOD has no back-ten button.
        assertEquals(View.GONE, view.findViewById<View>(R.id.btn_back_ten).visibility)

        playPause.requestFocus()
        val caption = view.findViewById<TextView>(R.id.txt_play_pause)
        assertEquals("Play", caption.text.toString())
        player.msPlayer!!.play()
        idleUntil { caption.text.toString() == "Pause" }
        assertEquals("Pause", caption.text.toString())
        // RIGHT from play/pause is consumed, moves focus to the previous button and shows its
        // caption.
        assertTrue(playPause.press(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(prev.isFocused)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.txt_prev).visibility)
        // UP from the control row moves focus to the time bar.
        prev.press(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(view.findViewById<View>(androidx.media3.ui.R.id.exo_progress).isFocused)

        // A VOD's time bar seeks only on CENTER; BACK drops the pending seek and stays on the screen.
        val exo = player.msPlayer!!
        // Paused at 12 s, so that only a confirmed seek can change the position.
        exo.pause()
        exo.seekTo(12_000)
        // Keys go through the activity, as a remote's would; because of &&, the up event is sent
        // only if the down was handled.
        fun key(code: Int) = screen.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) &&
            screen.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_LEFT) }
        // Two seconds of looper time pass, to show that no seek fires on a timer after the
        // presses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(12_000L, exo.currentPosition)
        // BACK drops the pending seek and is consumed, so the activity isn't finishing and the
        // following CENTER has nothing to confirm.
        key(KeyEvent.KEYCODE_BACK)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(12_000L, exo.currentPosition)
        assertFalse(screen.activity.isFinishing)
        // Two presses, then CENTER, take 12 000 to 10 000 ms, a 1 000 ms step each on this VOD.
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_LEFT) }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(10_000L, exo.currentPosition)

        prev.requestFocus()
        // With the ITG overlay visible, LEFT on prev returns false and focus stays where it was.
        player.mITGComponent!!.itgOverlayView!!.visibility = View.VISIBLE
        assertFalse(prev.press(KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(prev.isFocused)
    }

    @Test
    fun theCustomControlViewBadgeReadsDvrWithTheWindowAsDurationAndLiveWithout() {
        val player = liveDvr()
        // A control view built by hand and bound to the live player, apart from the screen's own
        // controls.
        val controls = MediastreamCustomPlayerControlView(screen.activity).apply { this.player = player.msPlayer }
        val badge = controls.findViewById<TextView>(R.id.live_indicator)
        val duration = controls.findViewById<TextView>(androidx.media3.ui.R.id.exo_duration)
        // Idling lets the player's state reach the new view before the badge is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("LIVE", badge.text.toString())
        assertEquals(View.GONE, duration.visibility)

        // The second argument sets the duration text, 2 giving 2:00:00, and the duration becomes
        // visible.
        controls.setDvrMode(true, 2)
        assertEquals("DVR", badge.text.toString())
        assertEquals("2:00:00", duration.text.toString())
        assertEquals(View.VISIBLE, duration.visibility)
        // With no count given, leaving DVR mode shows LIVE and hides the duration again.
        controls.setDvrMode(false)
        assertEquals("LIVE", badge.text.toString())
        assertEquals(View.GONE, duration.visibility)
    }
}
