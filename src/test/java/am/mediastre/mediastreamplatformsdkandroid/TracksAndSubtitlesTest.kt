package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.subtitle.CustomSubtitleParserFactory
import android.app.UiModeManager
import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.extractor.text.SubtitleParser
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TracksAndSubtitlesTest {
    private val platform = FakePlatform()

    @Before
    fun startPlatform() {
        platform.start()
        // Only es, en and pt parse; bad.vtt is not a subtitle and gone.vtt has no response, so it
        // gets 404.
        platform.responses["/subs/es.vtt"] = { MockResponse().setBody("WEBVTT\n\n00:00.000 --> 00:05.000\nHola\n") }
        platform.responses["/subs/en.ass"] = { MockResponse().setBody(ASS) }
        // The .sub file holds ASS text too.
        platform.responses["/subs/pt.sub"] = { MockResponse().setBody(ASS) }
        platform.responses["/subs/bad.vtt"] = { MockResponse().setBody("not a subtitle\n") }
        val subs = listOf("es.vtt" to "es", "en.ass" to "en", "pt.sub" to "pt", "bad.vtt" to "fr", "gone.vtt" to "de").joinToString(",") { (file, lang) ->
            """{"_id":"$lang","file":"${platform.server.url("/subs/$file")}","language":"$lang","language_name":"$lang-name","speech_to_text":false}"""
        }
        platform.config("/video/subs.json", seconds = 3, extra = ""","subtitles":[$subs]""")
    }

    @After
    fun stopPlatform() {
        platform.stop()
    }

    /** A FragmentActivity with an AppCompat theme, as an app shows the SDK's dialogs from. */
    private fun play(tv: Boolean = false): Pair<FragmentActivity, MediastreamPlayer> {
        // TV mode is set before the activity is built, so it is in place when the activity starts.
        if (tv) shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // The theme goes on before setup, since the dialogs' Material tab layout needs a
        // MaterialComponents theme.
        controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents)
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
        // Exactly three text tracks: the two broken subtitle entries never become tracks.
        idleUntil { "onPlay" in recorder.events && player.msPlayer!!.currentTracks.groups.count { it.type == C.TRACK_TYPE_TEXT } == 3 }
        // Paused so the position stays still while the dialogs are driven.
        player.msPlayer!!.pause()
        return activity to player
    }

    private fun dialog(activity: FragmentActivity, tag: String): DialogFragment {
        idleUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    /**
     * Every TextView under the view, depth-first in child order.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun sideLoadedSubtitlesThatAreValidArePlayedAndShown() {
        val (_, player) = play()

        val text = player.msPlayer!!.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        assertEquals(listOf("es", "en", "pt"), text.map { it.getTrackFormat(0).language })
        assertTrue(text.any { it.isSelected })
    }

    @Test
    fun onAPhoneTheSettingsButtonOpensTheTrackDialogWhoseOkAppliesTheChoice() {
        val (activity, player) = play()

        activity.findViewById<View>(R.id.btn_settings).performClick()
        val dialog = dialog(activity, "TrackSelectionDialog")
        val root = dialog.requireView()
        val tabs = root.findViewById<com.google.android.material.tabs.TabLayout>(R.id.track_selection_dialog_tab_layout)
        assertEquals(listOf("Audio", "Subtitles"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Page 1 is the Subtitles tab.
        root.findViewById<androidx.viewpager.widget.ViewPager>(R.id.track_selection_dialog_view_pager).currentItem = 1
        idleUntil { texts(root).any { it.text == "None" && it.isShown } }
        // The shown "None" is the one on the Subtitles page.
        texts(root).first { it.text == "None" && it.isShown }.performClick()
        // OK applies the choice and closes the dialog.
        root.findViewById<View>(R.id.track_selection_dialog_ok_button).performClick()
        idleUntil { !dialog.isAdded }

        assertTrue(C.TRACK_TYPE_TEXT in player.msPlayer!!.trackSelectionParameters.disabledTrackTypes)
    }

    @Test
    fun assDialoguesWithAColourOverrideAreRecolouredAndOthersKeptAsParsed() {
        // ASS colours are &HBBGGRR, so &H0000FF& is red; "Plain" has no override and keeps the
        // style's white &H00FFFFFF.
        val parser = CustomSubtitleParserFactory().create(Format.Builder().setSampleMimeType(MimeTypes.TEXT_SSA).build())
        val cues = mutableListOf<CharSequence>()
        parser.parse((ASS + "Dialogue: 0,0:00:06.00,0:00:08.00,Default,,0,0,0,,Plain\n").toByteArray(), SubtitleParser.OutputOptions.allCues()) { cuesWithTiming ->
            cues += cuesWithTiming.cues.map { it.text!! }
        }

        assertEquals(listOf("Hello", "Plain"), cues.map { it.toString() })
        val colours = cues.map { cue -> (cue as Spanned).getSpans(0, cue.length, ForegroundColorSpan::class.java).map { it.foregroundColor } }
        assertEquals(listOf(listOf(Color.RED), listOf(Color.WHITE)), colours)

        // A container's SSA track: the header comes as initialization data, each sample holds one
        // dialogue; a colour block that holds other overrides ends at its own brace.
        val header = ASS.substringBefore("Dialogue:")
        // The initialization data holds the event Format line first and the whole header second.
        val track = CustomSubtitleParserFactory().create(Format.Builder().setSampleMimeType(MimeTypes.TEXT_SSA)
            .setInitializationData(listOf(header.lines().first { it.startsWith("Format: Layer") }.toByteArray(), header.toByteArray())).build())
        val sample = mutableListOf<CharSequence>()
        // The red block also holds \b1; the italic tags leave the colour red, and &HFF0000& turns
        // the rest blue.
        track.parse("Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,{\\1c&H0000FF&\\b1}Red {\\i1}still{\\i0} {\\1c&HFF0000&}Blue".toByteArray(), SubtitleParser.OutputOptions.allCues()) {
            sample += it.cues.map { cue -> cue.text!! }
        }
        val cue = sample.single() as Spanned
        assertEquals("Red still Blue", cue.toString())
        assertEquals(listOf(Color.RED to "Red still ", Color.BLUE to "Blue"), cue.getSpans(0, cue.length, ForegroundColorSpan::class.java)
            .map { it.foregroundColor to cue.substring(cue.getSpanStart(it), cue.getSpanEnd(it)) })
    }

    private fun options(dialog: DialogFragment) =
        texts(dialog.dialog!!.window!!.decorView).filter { it.id == R.id.option_text }

    @Test
    fun onATvTheSubtitleAndSettingsButtonsOpenPanelsThatApplyTheChoice() {
        val (activity, player) = play(tv = true)

        activity.findViewById<View>(androidx.media3.ui.R.id.exo_subtitle).performClick()
        val tracks = dialog(activity, "TVSubtitleAudioDialog")
        // Tracks are listed by language_name between "Off" and the "Auto" and "Unknown" entries; a
        // click goes to the option's row, the label's parent.
        assertEquals(listOf("Off", "es-name", "en-name", "pt-name", "Auto", "Unknown"), options(tracks).map { it.text.toString() })
        (options(tracks).first { it.text == "Off" }.parent as View).performClick()
        assertTrue(C.TRACK_TYPE_TEXT in player.msPlayer!!.trackSelectionParameters.disabledTrackTypes)
        // Each panel is cancelled and waited out so the next one opens on its own.
        tracks.requireDialog().cancel()
        idleUntil { !tracks.isAdded }

        activity.findViewById<View>(R.id.btn_settings).performClick()
        val settings = dialog(activity, "TVSettingsDialog")
        // Playback speeds, "Normal" being 1x; "2x" sets speed 2.
        assertEquals(listOf("Auto", "0.5x", "Normal", "1.5x", "2x"), options(settings).map { it.text.toString() })
        (options(settings).first { it.text == "2x" }.parent as View).performClick()
        assertEquals(2f, player.msPlayer!!.playbackParameters.speed)
        settings.requireDialog().cancel()
        idleUntil { !settings.isAdded }
        assertTrue(!tracks.isAdded && !settings.isAdded)
    }
}

/**
 * One white style and one dialogue, 0 to 5 s, recoloured red by its override.
 */
private const val ASS = """[Script Info]
ScriptType: v4.00+

[V4+ Styles]
Format: Name, Fontname, Fontsize, PrimaryColour
Style: Default,Arial,20,&H00FFFFFF

[Events]
Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text
Dialogue: 0,0:00:00.00,0:00:05.00,Default,,0,0,0,,{\1c&H0000FF&}Hello
"""
