package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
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
    private val screen by lazy { PlayerScreen(sdkControls = true) }

    @Before
    fun startPlatform() {
        platform.start()
        platform.config("/video/vod1.json", seconds = 30)
    }

    @After
    fun stopPlatform() = platform.stop()

    /** The SDK's own session listener, driven as the cast framework drives it, with a bare session. */
    @Suppress("UNCHECKED_CAST")
    private fun sessionListener(player: MediastreamPlayer): Pair<SessionManagerListener<CastSession>, CastSession> {
        val listener = MediastreamPlayer::class.java.getDeclaredField("castSessionListener")
            .apply { isAccessible = true }.get(player) as SessionManagerListener<CastSession>
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val session = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, CastSession::class.java) as CastSession
        return listener to session
    }

    @Test
    fun castSessionCoversThePlayerWhileTheCastFrameworkCantStartHere() {
        val player = screen.play(MediastreamPlayerConfig().apply {
            id = "vod1"
            castAvailable = true
        })
        idleUntil { "onPlay" in screen.events }
        // No Google Play services here: the SDK plays on without cast and says so.
        assertEquals("onCastAvailable:false", screen.events.first())
        assertNull(player.getMediaRouteButton())

        val (listener, session) = sessionListener(player)
        listener.onSessionStarting(session)
        listener.onSessionStarted(session, "s1")
        val overlay = screen.playerView.findViewById<View>(R.id.cast_overlay_container)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("vod1", screen.playerView.findViewById<TextView>(R.id.cast_status_text).text)
        assertFalse(player.msPlayer!!.playWhenReady)
        screen.playerView.findViewById<View>(R.id.stop_casting_button).performClick()

        listener.onSessionSuspended(session, 0)
        assertEquals(View.GONE, overlay.visibility)
        player.msPlayer!!.play()
        listener.onSessionResuming(session, "s1")
        listener.onSessionResumed(session, true)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertFalse(player.msPlayer!!.playWhenReady)
        listener.onSessionEnding(session)
        listener.onSessionEnded(session, 0)
        assertEquals(View.GONE, overlay.visibility)
        listener.onSessionStartFailed(session, 1)
        listener.onSessionResumeFailed(session, 1)
        assertEquals(
            listOf("Starting", "Started", "Suspended", "Resuming", "Resumed", "Ending", "Ended", "StartFailed", "ResumeFailed"),
            screen.events.filter { it.startsWith("onCastSession") }.map { it.removePrefix("onCastSession") }
        )
    }

    @Test
    fun castNotificationBringsTheAppsScreenBack() {
        val app = screen.activity.application
        val options = MediastreamCastOptionsProvider().getCastOptions(app)
        assertEquals(
            MediastreamCastNotificationActivity::class.java.name,
            options.castMediaOptions!!.notificationOptions!!.targetActivityClassName
        )

        // The app's launcher activity, as an app declares it.
        val launcher = ComponentName(app, Activity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        val opened = Robolectric.buildActivity(MediastreamCastNotificationActivity::class.java).setup().get()
        assertEquals(launcher, shadowOf(opened).nextStartedActivity.component)
        assertTrue(opened.isFinishing)
    }
}
