/*
 * Checks MediastreamPlayer's next-episode flow with the SDK's own controls. Before each test the
 * platform serves ep1 (10 s, with ep2 as next) and ep2 (1 s). episode() starts ep1 with
 * loadNextAutomatically on and a nextEpisodeTime of 3, and each test's block is applied last so it
 * can change the config.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NextEpisodeTest {
    private val platform = FakePlatform()
    private val screen by lazy { PlayerScreen(sdkControls = true) }

    @Before
    fun startPlatform() {
        platform.start()
        platform.config("/episode/ep1.json", seconds = 10, extra = ""","next":"ep2"""")
        platform.config("/episode/ep2.json", seconds = 1)
    }

    @After
    fun stopPlatform() = platform.stop()

    private fun episode(configure: MediastreamPlayerConfig.() -> Unit = {}) = screen.play(MediastreamPlayerConfig().apply {
        id = "ep1"
        type = MediastreamPlayerConfig.VideoTypes.EPISODE
        loadNextAutomatically = true
        nextEpisodeTime = 3
        configure()
    })

    @Test
    fun theEndOfAnEpisodeLoadsTheNextOne() {
        val player = episode()

        // onEnd is only counted after ep2's source was added, so ep1's own end does not satisfy
        // the wait.
        idleUntil { player.mediaInfo?.title == "ep2" && "onEnd" in screen.events.dropWhile { it != "onNewSourceAdded:ep2" } }

        assertTrue("nextEpisodeLoadRequested:ep2" in screen.events)
        assertTrue("/episode/ep2.json" in platform.paths())
    }

    @Test
    fun theOverlayShowsNextEpisodeTimeBeforeTheEndAndItsButtonsDecide() {
        val player = episode { autoplay = false }
        idleUntil { "onReady" in screen.events }
        val overlay = player.nextEpisodeUI.overlay!!

        // The overlay appears once the position reaches the duration minus nextEpisodeTime: 10 000
        // − 3 000 = 7 000 ms, so 6 000 keeps it hidden.
        player.checkNextEpisodePosition(6_000)
        assertEquals(View.GONE, overlay.root.visibility)
        player.checkNextEpisodePosition(7_000)
        assertEquals(View.VISIBLE, overlay.root.visibility)
        assertTrue(player.isNextOverlayVisible && "nextEpisodeIncoming:ep2" in screen.events)

        // Watching the credits hides the overlay and stays on ep1.
        overlay.watchCreditsContainer.performClick()
        assertEquals(View.GONE, overlay.root.visibility)
        assertFalse(player.isNextOverlayVisible)
        assertEquals("ep1", player.mediaInfo?.title)

        // A second player on the same screen, hence the wait for two onReady events; 9 000 ms is
        // inside the window, and its next button loads ep2.
        val next = episode { autoplay = false }
        idleUntil { screen.events.count { it == "onReady" } == 2 }
        next.checkNextEpisodePosition(9_000)
        next.nextEpisodeUI.overlay!!.btnNextEpisode.performClick()
        idleUntil { next.mediaInfo?.title == "ep2" }
        assertTrue("nextEpisodeLoadRequested:ep2" in screen.events && "onNewSourceAdded:ep2" in screen.events)
    }
}
