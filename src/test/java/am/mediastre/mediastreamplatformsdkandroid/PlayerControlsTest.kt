/*
 * Exercises the SDK's own player controls on a PlayerScreen built with sdkControls. Before each
 * test the platform serves a 30-second vod1, whose media config names next and prev, a base
 * colour, a shown title and a top-left logo, plus a live1. start() plays vod1 paused, applies the
 * test's changes last and waits for playerViewReady. Tests then find views by id in the screen's
 * player view, click them or feed them touch and seek-bar events, and check the player, the window
 * and the screen's events. touch() and pinch() build the MotionEvents for the time-bar and zoom
 * gestures.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.MediastreamTimeBar
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    private val platform = FakePlatform()
    private val screen by lazy { PlayerScreen(sdkControls = true) }

    @Before
    fun startPlatform() {
        platform.start()
        platform.config(
            "/video/vod1.json", seconds = 30,
            extra = ""","next":"vod2","prev":"vod0","player":{"base_color":"#00ff00","show_title":true,""" +
                """"logo":{"enabled":true,"isSVG":false,"position":"top-left","url":"${platform.server.url("/logo.png")}"}}"""
        )
        platform.config("/live-stream/live1.json", seconds = 30)
    }

    @After
    fun stopPlatform() = platform.stop()

    /**
     * The test's block runs after the defaults, so it can replace id or autoplay.
     */
    private fun start(config: MediastreamPlayerConfig.() -> Unit = {}): MediastreamPlayer {
        val player = screen.play(MediastreamPlayerConfig().apply {
            id = "vod1"
            autoplay = false
            config()
        })
        idleUntil { "playerViewReady" in screen.events }
        return player
    }

    private inline fun <reified T : View> view(id: Int): T = screen.playerView.findViewById(id)

    @Test
    fun laysOutTheControlsOfAVodFromItsMediaConfig() {
        val player = start()

        assertEquals("vod1", view<TextView>(R.id.txt_title).text)
        assertEquals(View.VISIBLE, view<TextView>(R.id.txt_title).visibility)
        // The scrubber colour comes from base_color #00ff00: green 255 becomes 178, which is 0.7
        // of it rounded down, as in the time-bar test.
        assertEquals(Color.rgb(0, 178, 0), view<MediastreamTimeBar>(androidx.media3.ui.R.id.exo_progress).scrubberColor)
        assertTrue(view<ImageButton>(R.id.next_btn).isShown && view<ImageButton>(R.id.prev_btn).isShown)

        // Seeks move in 10 s steps: 0 to 10 000, then back to 0.
        view<View>(R.id.btn_fwd_ten).performClick()
        assertEquals(10_000L, player.msPlayer!!.currentPosition)
        view<View>(R.id.btn_back_ten).performClick()
        assertEquals(0L, player.msPlayer!!.currentPosition)
        view<View>(R.id.next_btn).performClick()
        assertTrue("onNext" in screen.events)
        view<View>(R.id.prev_btn).performClick()
        // The previous button loads vod0's media config.
        idleUntil { "/video/vod0.json" in platform.paths() }
        assertTrue("onPrevious" in screen.events)
    }

    @Test
    fun theTitleShowsByTheConfigsFlagOrElseTheMediaConfigs() {
        platform.config("/video/vod2.json")
        // Each case gives the flag, the media id and whether the title should show. ENABLE and
        // DISABLE decide outright; NONE follows the media config, where vod1 sets show_title and
        // vod2 does not.
        val cases = listOf(
            Triple(MediastreamPlayerConfig.FlagStatus.ENABLE, "vod2", true),
            Triple(MediastreamPlayerConfig.FlagStatus.DISABLE, "vod1", false),
            Triple(MediastreamPlayerConfig.FlagStatus.NONE, "vod1", true),
            Triple(MediastreamPlayerConfig.FlagStatus.NONE, "vod2", false)
        )
        for ((flag, id, shown) in cases) {
            val other = PlayerScreen(sdkControls = true)
            other.play(MediastreamPlayerConfig().apply { this.id = id; showTitle = flag; autoplay = false })
            idleUntil { "playerViewReady" in other.events }
            assertEquals("$flag on $id", shown, other.playerView.findViewById<TextView>(R.id.txt_title).visibility == View.VISIBLE)
        }
    }

    @Test
    fun theTimeBarTakesTheConfigsColourOverTheMediaConfigs() {
        val timeBar = MediastreamTimeBar(screen.activity)

        // The third argument is the app's colour and wins over the platform's whenever it is not
        // -1; each expected scrubber channel is 0.7 of the given one, so 200 becomes 140 and 100
        // becomes 70.
        MediastreamPlayerCustomizer.setupTimeBarColors(timeBar, "#00ff00", Color.rgb(200, 0, 100), msContext = screen.activity)
        assertEquals(Color.rgb(140, 0, 70), timeBar.scrubberColor)
        // -1 means there is no app colour, so the platform's #00ff00 gives (0, 178, 0).
        MediastreamPlayerCustomizer.setupTimeBarColors(timeBar, "#00ff00", -1, msContext = screen.activity)
        assertEquals(Color.rgb(0, 178, 0), timeBar.scrubberColor)
        // The app's colour without one from the platform; a colour the platform gives malformed is none.
        MediastreamPlayerCustomizer.setupTimeBarColors(timeBar, null, Color.rgb(200, 0, 100), msContext = screen.activity)
        assertEquals(Color.rgb(140, 0, 70), timeBar.scrubberColor)
        MediastreamPlayerCustomizer.setupTimeBarColors(timeBar, "green-ish", -1, msContext = screen.activity)
        // The malformed value leaves the previous scrubber colour in place.
        assertEquals(Color.rgb(140, 0, 70), timeBar.scrubberColor)
    }

    @Test
    fun aLiveStreamHasNoPlaylistButtons() {
        start { id = "live1"; type = MediastreamPlayerConfig.VideoTypes.LIVE }

        assertEquals(View.GONE, view<View>(R.id.next_btn).visibility)
        assertEquals(View.GONE, view<View>(R.id.prev_btn).visibility)
    }

    @Test
    fun fullscreenButtonsEnterAndLeaveFullscreenOrRunTheAppsOwn() {
        // Set before start, so the test can check that leaving fullscreen restores 180.
        screen.container.layoutParams.height = 180
        val player = start { showBrightnessBar = true }
        val bars = listOf(view<View>(R.id.volume_control_container), view<View>(R.id.bright_lay))
        // The volume and brightness bars stay hidden outside fullscreen.
        assertEquals(listOf(View.GONE, View.GONE), bars.map { it.visibility })

        view<View>(R.id.btn_fullscreen_on).performClick()
        assertTrue(player.isOnFullscreen() && "onFullscreen" in screen.events)
        assertEquals(View.VISIBLE, view<View>(R.id.btn_fullscreen_off).visibility)
        assertEquals(MATCH_PARENT, screen.container.layoutParams.height)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), bars.map { it.visibility })
        view<View>(R.id.btn_fullscreen_off).performClick()
        assertTrue(!player.isOnFullscreen() && "offFullscreen" in screen.events)
        assertEquals(180, screen.container.layoutParams.height)
        assertEquals(listOf(View.GONE, View.GONE), bars.map { it.visibility })

        platform.config("/video/vod2.json")
        // Collects the players passed to the app's own fullscreen handler.
        val own = mutableListOf<MediastreamPlayer?>()
        val other = PlayerScreen(sdkControls = true)
        val custom = other.play(MediastreamPlayerConfig().apply {
            id = "vod1"
            nextPrevAutomatically = true
            onFullscreenOnClick = Consumer { own += it }
        })
        idleUntil { "playerViewReady" in other.events }
        // With onFullscreenOnClick set, the click runs the app's handler with the player and does
        // not enter fullscreen.
        other.playerView.findViewById<View>(R.id.btn_fullscreen_on).performClick()
        assertEquals(listOf(custom), own)
        assertFalse(custom.isOnFullscreen())
        // With nextPrevAutomatically on, next() loads vod2 and rebuilds the view (a second
        // playerViewReady), and the new button still calls the handler.
        custom.next()
        idleUntil { other.events.count { it == "playerViewReady" } == 2 }
        other.playerView.findViewById<View>(R.id.btn_fullscreen_on).performClick()
        assertEquals(listOf(custom, custom), own)
        assertFalse(custom.isOnFullscreen())

        // initPlayerOnFullScreenMode starts the player in fullscreen, even with no media id set.
        assertTrue(PlayerScreen().play(MediastreamPlayerConfig().apply { initPlayerOnFullScreenMode = true }).isOnFullscreen())
    }

    @Test
    fun theDismissButtonReachesTheApp() {
        start { showDismissButton = true }

        view<View>(R.id.ic_dismiss).performClick()

        assertTrue("onDismissButton" in screen.events)
    }

    @Test
    fun theMediaConfigsLogoShowsAtItsPositionAndOnlyTheCurrentMediasOne() {
        val player = start()

        assertEquals(View.VISIBLE, view<ImageView>(R.id.logo_top_left).visibility)
        assertEquals(View.GONE, view<ImageView>(R.id.logo_bottom_right).visibility)

        val logo = ""","player":{"logo":{"enabled":%b,"isSVG":false,"position":"bottom-right","url":"${platform.server.url("/logo.png")}"}}"""
        // %b becomes true for vod2's logo and false for vod3's.
        platform.config("/video/vod2.json", extra = logo.format(true))
        platform.config("/video/vod3.json", extra = logo.format(false))
        player.reloadPlayer(MediastreamPlayerConfig().apply { id = "vod2"; autoplay = false })
        idleUntil { screen.events.count { it == "playerViewReady" } == 2 }
        assertEquals(View.GONE, view<ImageView>(R.id.logo_top_left).visibility)
        assertEquals(View.VISIBLE, view<ImageView>(R.id.logo_bottom_right).visibility)
        player.reloadPlayer(MediastreamPlayerConfig().apply { id = "vod3"; autoplay = false })
        idleUntil { screen.events.count { it == "playerViewReady" } == 3 }
        // With the logo disabled, the bottom-right view is absent from the layout, not just
        // hidden.
        assertEquals(null, screen.playerView.findViewById<View>(R.id.logo_bottom_right))
    }

    @Test
    fun volumeAndBrightnessBarsSetThePlayerAndTheWindowForTheSession() {
        val player = start()
        val volume = view<SeekBar>(R.id.seekBarVolume)
        val brightness = view<SeekBar>(R.id.seekbarBrightness)

        // Progress maps to a fraction: 40 gives player volume 0.4, and 50 gives window brightness
        // 0.5.
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 40, true)
        shadowOf(brightness).onSeekBarChangeListener.onProgressChanged(brightness, 50, true)
        assertEquals(0.4f, player.msPlayer!!.volume)
        assertEquals(0.5f, screen.activity.window.attributes.screenBrightness)
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 0, true)
        // At 0 the thumb switches to the mute drawable.
        assertEquals(R.drawable.ic_volume_mute, shadowOf(volume.thumb).createdFromResId)

        // A volume of 70 is expected to survive a reload of the player.
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 70, true)
        player.reloadPlayer(MediastreamPlayerConfig().apply { id = "vod1"; autoplay = false })
        idleUntil { screen.events.count { it == "playerViewReady" } == 2 }
        assertEquals(0.7f, player.msPlayer!!.volume)
    }

    @Test
    fun scrubbingTheTimeBarShowsThePreviewOfTheMediaConfig() {
        // A preview sprite in the media config makes the preview container visible.
        platform.config("/video/prev1.json", seconds = 30, extra = ""","preview":{"jpg":"${platform.server.url("/sprite.jpg")}"}""")
        start { id = "prev1" }
        val timeBar = view<MediastreamTimeBar>(androidx.media3.ui.R.id.exo_progress)
        assertEquals(View.VISIBLE, view<View>(R.id.ms_preview_container).visibility)

        // A press at a quarter of the bar, then a move to its middle, both on its vertical centre,
        // counts as scrubbing.
        val y = timeBar.height / 2f
        timeBar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, timeBar.width / 4f, y))
        timeBar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, timeBar.width / 2f, y))

        assertTrue(timeBar.isShowingPreview)
    }

    @Test
    fun pinchingZoomsTheVideoAndShowsTheLevel() {
        start { enablePlayerZoom = true }
        val video = screen.playerView.videoSurfaceView!!

        // Spreads two fingers from 100 to 300 px apart.
        pinch(screen.playerView, from = 100f, to = 300f)

        assertTrue(video.scaleX > 1f)
        // The label shows the current scale with one decimal.
        assertEquals(String.format("%.1fx", video.scaleX), view<TextView>(R.id.zoom_level_text_view).text)
        // Panned, then pinched back to 1x, the video is back in place.
        val down = SystemClock.uptimeMillis()
        // While zoomed, one finger drags 60 px to the right in a single gesture that shares one
        // down time.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 200f, MotionEvent.ACTION_MOVE to 230f, MotionEvent.ACTION_MOVE to 260f, MotionEvent.ACTION_UP to 260f)) {
            screen.playerView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 200f, 0))
        }
        assertTrue(video.translationX > 0f)
        // Pinching in from 400 to 20 px brings the scale back to 1 and the translation to 0.
        pinch(screen.playerView, from = 400f, to = 20f)
        assertEquals(listOf(1f, 0f), listOf(video.scaleX, video.translationX))
    }

    @Test
    fun leavingTheScreenWhilePlayingEntersPictureInPicture() {
        start { pip = MediastreamPlayerConfig.FlagStatus.ENABLE; autoplay = true; loop = true }
        idleUntil { "onPlay" in screen.events }

        // Pausing the activity while media plays stands for leaving the screen.
        screen.controller.pause()

        assertTrue(screen.activity.isInPictureInPictureMode)
        assertTrue("onFullscreen" in screen.events)
    }

    /**
     * Down time and event time are both the current uptime; one pointer, with no meta state.
     */
    private fun touch(action: Int, x: Float, y: Float): MotionEvent =
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0)

    /**
     * A pinch centred on x = 200: for a finger distance d, pointer 0 sits at 200 − d/2 and pointer
     * 1 at 200 + d/2, both at y = 200.
     */
    private fun pinch(view: View, from: Float, to: Float) {
        val time = SystemClock.uptimeMillis()
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun event(action: Int, distance: Float, count: Int = 2) = MotionEvent.obtain(
            time, SystemClock.uptimeMillis(), action, count, properties,
            Array(2) { i -> MotionEvent.PointerCoords().apply { x = 200f + (if (i == 0) -distance else distance) / 2; y = 200f } },
            0, 0, 1f, 1f, 0, 0, 0, 0
        )
        // The first finger goes down alone (pointer count 1); the second then joins through
        // ACTION_POINTER_DOWN for pointer index 1.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from))
        // Five moves 20 ms apart step the distance evenly; from 100 to 300 that gives 140, 180,
        // 220, 260 and 300.
        for (step in 1..5) {
            SystemClock.sleep(20)
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, from + (to - from) * step / 5))
        }
        // Only the second finger lifts, and no ACTION_UP is sent.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), to))
    }
}
