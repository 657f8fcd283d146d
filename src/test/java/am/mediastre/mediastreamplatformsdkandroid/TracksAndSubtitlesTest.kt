package am.mediastre.mediastreamplatformsdkandroid

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TracksAndSubtitlesTest {
    private val platform = FakePlatform()

    @Before
    fun startPlatform() {
        platform.start()
        platform.responses["/subs/es.vtt"] = { MockResponse().setBody("WEBVTT\n\n00:00.000 --> 00:05.000\nHola\n") }
        platform.responses["/subs/en.ass"] = { MockResponse().setBody(ASS) }
        platform.responses["/subs/bad.vtt"] = { MockResponse().setBody("not a subtitle\n") }
        val subs = listOf("es.vtt" to "es", "en.ass" to "en", "bad.vtt" to "fr").joinToString(",") { (file, lang) ->
            """{"_id":"$lang","file":"${platform.server.url("/subs/$file")}","language":"$lang","language_name":"$lang-name","speech_to_text":false}"""
        }
        platform.config("/video/subs.json", seconds = 3, extra = ""","subtitles":[$subs]""")
    }

    @After
    fun stopPlatform() {
        platform.stop()
    }

    /** A FragmentActivity with an AppCompat theme, as an app shows the SDK's dialogs from. */
    private fun play(): Pair<FragmentActivity, MediastreamPlayer> {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        val activity = controller.setup().get()
        val container = FrameLayout(activity)
        val playerView = activity.layoutInflater.inflate(R.layout.player_view_layout, container, false) as PlayerView
        container.addView(playerView)
        activity.setContentView(container)
        val recorder = Recorder()
        val player = MediastreamPlayer(activity, MediastreamPlayerConfig().apply {
            id = "subs"
            type = MediastreamPlayerConfig.VideoTypes.VOD
            showControls = true
            showSubtitles = MediastreamPlayerConfig.FlagStatus.ENABLE
        }, container, playerView)
        player.addPlayerCallback(recorder)
        idleUntil { "onPlay" in recorder.events && player.msPlayer!!.currentTracks.groups.count { it.type == C.TRACK_TYPE_TEXT } == 2 }
        player.msPlayer!!.pause()
        return activity to player
    }

    private fun dialog(activity: FragmentActivity, tag: String): DialogFragment {
        idleUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun sideLoadedSubtitlesThatAreValidArePlayedAndShown() {
        val (_, player) = play()

        val text = player.msPlayer!!.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        assertEquals(listOf("es", "en"), text.map { it.getTrackFormat(0).language })
        assertTrue(text.any { it.isSelected })
    }
}

private const val ASS = """[Script Info]
ScriptType: v4.00+

[V4+ Styles]
Format: Name, Fontname, Fontsize, PrimaryColour
Style: Default,Arial,20,&H00FFFFFF

[Events]
Format: Layer, Start, End, Style, Text
Dialogue: 0,0:00:00.00,0:00:05.00,Default,{\1c&H0000FF&}Hello
"""
