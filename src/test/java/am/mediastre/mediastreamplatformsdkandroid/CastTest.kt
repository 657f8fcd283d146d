/*
 * Robolectric tests of the SDK's cast support, run against a fake platform that serves vod1 as a
 * 30 s video. The cast framework can't start under Robolectric, so the tests read the player's
 * private cast session listener by reflection and call its callbacks by hand, in the order the
 * framework would. Sessions and remote clients are built by allocate, which skips their
 * constructors. Receiver keeps each load request it gets in a companion list, so a test can check
 * what reached the cast device. The last test checks the cast options and the activity that the
 * cast notification opens.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.databinding.MediaroutebuttonBinding
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.PendingResults
import com.google.android.gms.common.api.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CastTest {
    private val platform = FakePlatform()
    /**
     * Lazy, so the screen is first built inside a test, after startPlatform has already run.
     */
    private val screen by lazy { PlayerScreen(sdkControls = true) }

    @Before
    fun startPlatform() {
        // Started before any config is added, so that every test can ask for vod1; a test may add
        // more configs after this.
        platform.start()
        platform.config("/video/vod1.json", seconds = 30)
    }

    @After
    fun stopPlatform() = platform.stop()

    /** The SDK's own session listener, driven as the cast framework drives it, with a bare session. */
    @Suppress("UNCHECKED_CAST")
    private fun sessionListener(player: MediastreamPlayer): Pair<SessionManagerListener<CastSession>, CastSession> {
        // Reads the private castSessionListener field; the test fails with NoSuchFieldException if
        // that field doesn't exist on the player.
        val listener = MediastreamPlayer::class.java.getDeclaredField("castSessionListener")
            .apply { isAccessible = true }.get(player) as SessionManagerListener<CastSession>
        // A bare session is enough for the first test, which checks only the overlay and events;
        // the second test passes a ReceiverSession, so that loads have somewhere to land.
        return listener to allocate(CastSession::class.java)
    }

    /** A session whose receiver keeps the load requests it is sent. */
    private class ReceiverSession : CastSession(null, null, null, null, null, null) {
        /**
         * Each call returns a newly allocated Receiver, but loads lives in the companion, so
         * requests from every instance collect in one list.
         */
        override fun getRemoteMediaClient(): RemoteMediaClient = allocate(Receiver::class.java)
    }

    private class Receiver : RemoteMediaClient(null) {
        /**
         * Keeps the request, then answers with a result that has already completed with success,
         * so anything the SDK attaches to the PendingResult sees success with no real receiver.
         */
        override fun load(request: MediaLoadRequestData): PendingResult<MediaChannelResult> {
            loads += request
            return PendingResults.immediatePendingResult(object : MediaChannelResult {
                override fun getStatus() = Status.RESULT_SUCCESS
                override fun getMediaError() = null
                override fun getCustomData() = null
            })
        }

        companion object {
            /**
             * Shared by every Receiver instance and filled in arrival order, so loads[1] is the
             * second load.
             */
            val loads = mutableListOf<MediaLoadRequestData>()
        }
    }

    @Test
    fun castSessionCoversThePlayerWhileTheCastFrameworkCantStartHere() {
        // castAvailable = true asks for cast, which this environment can't provide.
        val player = screen.play(MediastreamPlayerConfig().apply {
            id = "vod1"
            castAvailable = true
        })
        // Runs the looper until playback starts, so that the events checked below have been
        // emitted.
        idleUntil { "onPlay" in screen.events }
        // No Google Play services here: the SDK plays on without cast and says so.
        assertEquals("onCastAvailable:false", screen.events.first())
        // With cast unavailable, no route button is created.
        assertNull(player.getMediaRouteButton())

        // The callbacks below run in the framework's order: starting, started, suspended,
        // resuming, resumed, ending, ended, and then the two failures.
        val (listener, session) = sessionListener(player)
        listener.onSessionStarting(session)
        listener.onSessionStarted(session, "s1")
        val overlay = screen.playerView.findViewById<View>(R.id.cast_overlay_container)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("vod1", screen.playerView.findViewById<TextView>(R.id.cast_status_text).text)
        // Starting a session shows the overlay with the media title and pauses local playback, so
        // playWhenReady is false.
        assertFalse(player.msPlayer!!.playWhenReady)
        screen.playerView.findViewById<View>(R.id.stop_casting_button).performClick()

        // Suspension hides the overlay; the test then resumes local playback, so that the resume
        // step below has something to pause.
        listener.onSessionSuspended(session, 0)
        assertEquals(View.GONE, overlay.visibility)
        player.msPlayer!!.play()
        listener.onSessionResuming(session, "s1")
        // Resuming shows the overlay again and pauses local playback again.
        listener.onSessionResumed(session, true)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertFalse(player.msPlayer!!.playWhenReady)
        listener.onSessionEnding(session)
        listener.onSessionEnded(session, 0)
        assertEquals(View.GONE, overlay.visibility)
        // The failure callbacks come after the session has ended; the test checks only that each
        // one is reported.
        listener.onSessionStartFailed(session, 1)
        listener.onSessionResumeFailed(session, 1)
        // One event per callback, in call order, with the onCastSession prefix removed before
        // comparing.
        assertEquals(
            listOf("Starting", "Started", "Suspended", "Resuming", "Resumed", "Ending", "Ended", "StartFailed", "ResumeFailed"),
            screen.events.filter { it.startsWith("onCastSession") }.map { it.removePrefix("onCastSession") }
        )
    }

    @Test
    fun aCastSessionGetsTheMediaAndTheNextOneWhileLocalPlaybackStaysPaused() {
        // A second config, so the reload below has a target.
        platform.config("/video/vod2.json", seconds = 30)
        val player = screen.play(MediastreamPlayerConfig().apply { id = "vod1" })
        idleUntil { "onPlay" in screen.events }
        // The player is paused at 5 s, so the load can be checked for that paused position.
        player.msPlayer!!.pause()
        player.msPlayer!!.seekTo(5_000)

        // Starting the session should load the current media on the receiver, exactly once.
        sessionListener(player).first.onSessionStarted(allocate(ReceiverSession::class.java), "s1")
        val first = Receiver.loads.single()
        assertTrue(first.mediaInfo!!.contentId.startsWith(platform.media(30)))
        assertEquals("vod1", first.mediaInfo!!.metadata!!.getString(MediaMetadata.KEY_TITLE))
        // The receiver starts at 5 000 ms, the position local playback had when the session
        // started.
        assertEquals(5_000L, first.currentTime)

        // A reload during a session should send vod2 to the receiver as a second load and leave
        // local playback paused.
        player.reloadPlayer(MediastreamPlayerConfig().apply { id = "vod2" })
        // Waits for both the second load and local READY, because the title and playWhenReady
        // checks need the reload to be done.
        idleUntil { Receiver.loads.size == 2 && player.msPlayer?.playbackState == Player.STATE_READY }
        assertEquals("vod2", Receiver.loads[1].mediaInfo!!.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertEquals("vod2", screen.playerView.findViewById<TextView>(R.id.cast_status_text).text)
        assertFalse(player.msPlayer!!.playWhenReady)

        // The route button layout is inflated into the top bar, and the title must still get a
        // positive width beside it.
        val top = screen.playerView.findViewById<ViewGroup>(R.id.top)
        // As an app's AppCompat screen lays it out, which the route button's colours need.
        MediaroutebuttonBinding.inflate(LayoutInflater.from(ContextThemeWrapper(screen.activity, androidx.appcompat.R.style.Theme_AppCompat)), top, true)
        // The bar is 480 px wide, exactly; an UNSPECIFIED height lets it take whatever its
        // children ask for.
        top.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        assertTrue(screen.playerView.findViewById<View>(R.id.txt_title).measuredWidth > 0)
    }

    @Test
    fun castNotificationBringsTheAppsScreenBack() {
        val app = screen.activity.application
        // Builds the options the provider hands the framework, with the test application as
        // context.
        val options = MediastreamCastOptionsProvider().getCastOptions(app)
        // The notification must open the SDK's own notification activity, which then forwards to
        // the app.
        assertEquals(
            MediastreamCastNotificationActivity::class.java.name,
            options.castMediaOptions!!.notificationOptions!!.targetActivityClassName
        )
        // The cast framework takes a receiver id of hex digits only.
        assertTrue(options.receiverApplicationId.matches(Regex("[0-9A-F]+")))

        // The app's launcher activity, as an app declares it.
        val launcher = ComponentName(app, Activity::class.java)
        // Registers a MAIN/LAUNCHER entry in the shadow package manager; the notification activity
        // is expected to start exactly this component.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        // setup() takes the activity through create, start, resume and visible.
        val opened = Robolectric.buildActivity(MediastreamCastNotificationActivity::class.java).setup().get()
        assertEquals(launcher, shadowOf(opened).nextStartedActivity.component)
        // It finishes itself after starting the launcher.
        assertTrue(opened.isFinishing)
    }
}

/** An instance of the class made without running a constructor, as the cast framework's own can't run here. */
private fun <T> allocate(type: Class<T>): T {
    // Gets the Unsafe singleton through its private theUnsafe field and calls allocateInstance
    // reflectively, so no compile-time reference to sun.misc is needed.
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    // No constructor or initializer runs, so every field of the result holds its default null,
    // zero or false.
    return type.cast(unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, type))
}
