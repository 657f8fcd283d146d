/*
 * Robolectric tests of the SDK's background playback service: how an app starts it, the media
 * notification it posts, its binder, and how notification buttons, app calls and a live radio's
 * current-song polls change what the notification shows. start registers a launcher activity,
 * passes the config, views, mini-player fields and the Recorder to the service's static
 * initializer, and then builds and starts the service with the start action. Tests read the
 * notification posted under id 123 through the shadow NotificationManager. They wait on the
 * recorder's event names or on paths the fake platform has served. Song polls are driven by moving
 * the main looper on by 10 s per poll.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Looper
import androidx.media3.ui.PlayerNotificationManager
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MediastreamPlayerServiceTest {
    private val platform = FakePlatform()
    private val screen by lazy { PlayerScreen() }
    /**
     * Receives the player callbacks; tests check its event names, in order.
     */
    private val recorder = Recorder()
    /**
     * The path the radio polls for its current song; poll counts the requests made to it.
     */
    private val songPath = "/events/currentSong/radio1.json"

    @Before
    fun startPlatform() {
        platform.start()
        // Both image paths answer with PNG, so the notification artwork can load.
        for (image in listOf("/img/cover.png", "/img/a.png")) {
            platform.responses[image] = { MockResponse().setBody(Buffer().write(PNG)) }
        }
    }

    @After
    fun stopPlatform() {
        platform.stop()
    }

    /**
     * The absolute mock-server URL for a path.
     */
    private fun url(path: String) = platform.server.url(path).toString()

    /** A live radio that never ends (it loops) with the service's notification fields. */
    private fun radio() = MediastreamPlayerConfig().apply {
        id = "radio1"
        type = MediastreamPlayerConfig.VideoTypes.LIVE
        playerType = MediastreamPlayerConfig.PlayerType.AUDIO
        loop = true
    }

    private fun mini(song: String = "Radio One", description: String = "Live") = MediastreamMiniPlayerConfig().apply {
        songName = song
        this.description = description
        // The cover is served by the mock server, so the large icon can become a bitmap.
        imageUrl = url("/img/cover.png")
    }

    /** What an app does: initializeService, then startService with the start action. */
    private fun start(config: MediastreamPlayerConfig, mini: MediastreamMiniPlayerConfig = mini()): ServiceController<MediastreamPlayerService> {
        // Adds the radio1 config only if the test hasn't served one already; buttonRules serves
        // its own radio1 with a prev field first.
        if (platform.responses["/live-stream/radio1.json"] == null) platform.config("/live-stream/radio1.json", seconds = 10, formats = listOf("mp3"))
        // The launcher component that the notification's content intent is expected to open.
        val launcher = ComponentName(screen.activity, "app.Main")
        shadowOf(screen.activity.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        MediastreamPlayerService.initializeService(screen.activity, screen.activity, config, screen.container,
            screen.playerView, mini, false, "acc", recorder)
        // create(), then one start command with flags 0 and start id 1; later commands go through
        // withIntent with id 2.
        return Robolectric.buildService(MediastreamPlayerService::class.java, action("startforeground")).create().startCommand(0, 1)
    }

    /**
     * The package name, then .action., then the name, for example
     * <package>.action.startforeground.
     */
    private fun action(name: String) = Intent(screen.activity.packageName + ".action." + name)

    /**
     * Null until the service has posted under id 123.
     */
    private fun posted(): Notification? =
        shadowOf(screen.activity.getSystemService(NotificationManager::class.java)).getNotification(123)

    /**
     * The title and text of the current notification, or null while none is posted.
     */
    private fun shown() = posted()?.let {
        listOf(it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(), it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    /**
     * Action titles in the order the notification lists them.
     */
    private fun buttons() = posted()!!.actions.orEmpty().map { it.title.toString() }

    /**
     * Playing means that onPlay arrived, the large icon has loaded as a bitmap and the foreground
     * notification carries the ongoing flag.
     */
    private fun playing(service: MediastreamPlayerService) {
        await { "onPlay" in recorder.events && posted()?.getLargeIcon()?.type == Icon.TYPE_BITMAP &&
            shadowOf(service).lastForegroundNotification?.flags?.and(Notification.FLAG_ONGOING_EVENT) != 0 }
    }

    /**
     * Runs the looper until done holds, then asserts it, so that a wait that gives up fails here.
     */
    private fun await(done: () -> Boolean) {
        idleUntil(done)
        assertTrue(done())
    }

    private fun songChanges() = recorder.events.count { it == "onLiveAudioCurrentSongChanged" }

    /** Serves the next song and runs the player until its 10 s poll has fetched it. */
    private fun poll(song: String?) {
        // Counts earlier polls, so the wait below is for a new request.
        val polls = platform.paths().count { it == songPath }
        // A null song is served as a 404, to make the poll fail.
        platform.responses[songPath] = { song?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404) }
        // Ten seconds of looper time bring the next poll due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        await { platform.paths().count { it == songPath } > polls }
        // Twenty rounds of idling and 10 ms sleeps give the response time to reach the main looper
        // before the caller checks.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    @Test
    fun playsInTheForegroundWithItsMediaNotificationUntilStopped() {
        // Turned off in tests that don't check songs; the song tests leave it at its default and
        // do get polls.
        val controller = start(radio().apply { tryToGetMetadataFromLiveWhenAudio = false })
        val service = controller.get()
        playing(service)

        // While playing, the service is in the foreground, shows the mini-player fields, and its
        // content intent opens the launcher registered in start.
        assertFalse(shadowOf(service).isForegroundStopped)
        assertEquals(listOf("Radio One", "Live"), shown())
        assertEquals(androidx.media3.ui.R.drawable.exo_notification_small_icon, posted()!!.smallIcon.resId)
        assertEquals(listOf("Previous", "Pause", "Next"), buttons())
        assertEquals("app.Main", shadowOf(posted()!!.contentIntent).savedIntent.component?.className)
        // The binder returns the service, the same player the static getMsPlayer returns, and an
        // active media session.
        val binder = service.onBind(Intent()) as MediastreamPlayerService.VideoServiceBinder
        assertSame(service, binder.getService())
        assertSame(MediastreamPlayerService.getMsPlayer(), binder.getMsPlayerInstance()?.get())
        assertTrue(binder.getMediaSession().isActive)

        // Pausing drops the foreground state but keeps the notification, now with Play where Pause
        // was.
        binder.getMsPlayerInstance()!!.get()!!.msPlayer!!.pause()
        await { shadowOf(service).isForegroundStopped }
        assertFalse(shadowOf(service).notificationShouldRemoved)
        assertEquals(listOf("Previous", "Play", "Next"), buttons())

        // The stop action makes the service stop itself; destroy then removes the notification and
        // the static player, and the app hears onPlayerClosed.
        controller.withIntent(action("stopforeground")).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(posted())
        assertNull(MediastreamPlayerService.getMsPlayer())
        assertTrue("onPlayerClosed" in recorder.events)
    }

    @Test
    fun dismissingTheNotificationOrRemovingTheTaskStopsTheService() {
        // Runs the whole start, play and stop cycle twice, once for each way the user can end it:
        // swiping the notification fires its delete intent, and closing the app calls
        // onTaskRemoved.
        for (stop in listOf<(MediastreamPlayerService) -> Unit>(
            { posted()!!.deleteIntent.send() },
            { it.onTaskRemoved(Intent()) }
        )) {
            val controller = start(radio().apply { tryToGetMetadataFromLiveWhenAudio = false })
            playing(controller.get())
            stop(controller.get())
            shadowOf(Looper.getMainLooper()).idle()
            // Either way, the service stops itself.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
            controller.destroy()
        }
    }

    @Test
    fun notificationButtonsAndTheAppsCallsReachThePlayer() {
        // radio2 is served before updatePlayerData reloads to it below.
        platform.config("/live-stream/radio2.json", seconds = 10, formats = listOf("mp3"))
        val controller = start(radio().apply { tryToGetMetadataFromLiveWhenAudio = false })
        val service = controller.get()
        playing(service)

        // The Previous action's own intent and an app broadcast of ACTION_NEXT both reach the
        // player, recorded in that order.
        posted()!!.actions.first { it.title == "Previous" }.actionIntent.send()
        screen.activity.sendBroadcast(Intent(PlayerNotificationManager.ACTION_NEXT).setPackage(screen.activity.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onPrevious", "onNext"), recorder.events.filter { it == "onPrevious" || it == "onNext" })

        // Overriding the mini config updates the notification text right away.
        service.overrideCurrentMiniPlayerConfig(mini("Song X", "Artist X"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Song X", "Artist X"), shown())
        // With a config, updatePlayerData also loads the new source and reports it as
        // onNewSourceAdded.
        service.updatePlayerData(radio().apply { id = "radio2"; tryToGetMetadataFromLiveWhenAudio = false }, mini("Radio Two", "Live 2"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Radio Two", "Live 2"), shown())
        await { service.retrieveMsPlayer()?.mediaInfo?.title == "radio2" }
        assertTrue("onNewSourceAdded:radio2" in recorder.events)
        // With a null config only the notification fields change; this mini config has no image,
        // so a default audio image is requested from the platform.
        service.updatePlayerData(null, MediastreamMiniPlayerConfig().apply { songName = "Radio Three"; description = "Live 3" })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Radio Three", "Live 3"), shown())
        await { "/platform.s-mdstrm.com/img/default-audio.jpg" in platform.paths() }
        // The speed lands on the player that the static getMsPlayer returns.
        service.changeSpeed(1.5f)
        assertEquals(1.5f, MediastreamPlayerService.getMsPlayer()!!.msPlayer!!.playbackParameters.speed)
        controller.destroy()
    }

    @Test
    fun buttonRules() {
        // previous() and next() always; playPrev() with loadNextAutomatically and setStatePrev,
        // handleNextButtonClick() with setStateNext; notificationHasPrevious and notificationHasNext
        // hide their buttons.
        platform.config("/live-stream/radio1.json", seconds = 10, formats = listOf("mp3"), extra = ""","prev":"radio0"""")
        platform.config("/live-stream/radio0.json", seconds = 10, formats = listOf("mp3"))
        val controller = start(radio().apply {
            tryToGetMetadataFromLiveWhenAudio = false
            loadNextAutomatically = true
            notificationHasPrevious = false
            notificationHasNext = false
        }, mini().apply { setStatePrev = true; setStateNext = true })
        playing(controller.get())

        // Of Previous, Pause and Next, only Pause is left.
        assertEquals(listOf("Pause"), buttons())
        // Each broadcast yields two events of its kind, one from each path that the comment above
        // names for it, which gives the expected list below.
        screen.activity.sendBroadcast(Intent(PlayerNotificationManager.ACTION_NEXT))
        screen.activity.sendBroadcast(Intent(PlayerNotificationManager.ACTION_PREVIOUS))
        await { "onNewSourceAdded:radio0" in recorder.events }
        assertEquals(listOf("onNext", "onNext", "onPrevious", "onPrevious"),
            recorder.events.filter { it == "onPrevious" || it == "onNext" })
        controller.destroy()
    }

    @Test
    fun theNotificationsNextLoadsTheNextEpisode() {
        // ep1's config names ep2 as its next episode.
        platform.config("/episode/ep1.json", seconds = 10, extra = ""","next":"ep2"""")
        platform.config("/episode/ep2.json", seconds = 10)
        val controller = start(MediastreamPlayerConfig().apply {
            id = "ep1"
            type = MediastreamPlayerConfig.VideoTypes.EPISODE
            loadNextAutomatically = true
        }, mini().apply { setStateNext = true })
        playing(controller.get())

        // With setStateNext, Next on the notification loads ep2.
        posted()!!.actions.first { it.title == "Next" }.actionIntent.send()
        await { "onNewSourceAdded:ep2" in recorder.events }
        controller.destroy()
    }

    @Test
    fun theCurrentSongOfALiveRadioFillsTheNotification() {
        val songs = mutableListOf<JSONObject>()
        val controller = start(radio(), mini())
        // Passes every callback on to the recorder but also keeps the song data, so the test can
        // read the parsed JSON.
        controller.get().retrieveMsPlayer()!!.addPlayerCallback(object : MediastreamPlayerCallback by recorder {
            override fun onLiveAudioCurrentSongChanged(data: JSONObject?) { songs += data!! }
        })
        // song_code, artist_code and image_src arrive as song, artist and poster, with the
        // relative image path resolved against the server, so img/a.png becomes url("/img/a.png").
        poll("""{"song_code":"Song A","artist_code":"Artist A","image_src":"img/a.png"}""")
        // Waits for the event, the text and the artwork together, because they arrive separately.
        await { songs.isNotEmpty() && shown() == listOf("Song A", "Artist A") && posted()?.getLargeIcon() != null }

        val song = songs.single()
        assertEquals("Song A", song.getString("song"))
        assertEquals("Artist A", song.getString("artist"))
        assertEquals(url("/img/a.png"), song.getString("poster"))
        assertTrue("/img/a.png" in platform.paths())
        controller.destroy()
    }

    @Test
    fun aSongIsAnnouncedOnceAndFailedPollsChangeNothing() {
        val controller = start(radio(), mini())
        poll("""{"song_code":"A","artist_code":"Artist A","image_src":"img/a.png"}""")
        await { songChanges() == 1 }

        // The same song again isn't announced again, and neither a 404 nor a body that isn't JSON
        // changes the count or the notification.
        poll("""{"song_code":"A","artist_code":"Artist A","image_src":"img/a.png"}""")
        poll(null)
        poll("not json")
        assertEquals(1, songChanges())
        assertEquals(listOf("A", "Artist A"), shown())
        // A new song without image_src is announced, and the notification falls back to a default
        // audio image.
        poll("""{"song_code":"B","artist_code":"Artist B"}""")
        assertEquals(2, songChanges())
        assertEquals(listOf("B", "Artist B"), shown())
        await { "/img/b3/default-audio.jpg" in platform.paths() }
        controller.destroy()
    }

    @Test
    fun titleRules() {
        // The config's notification fields win over the mini player's, which the song fills;
        // without fillAutomaticallyAudioNotification a song brings back the config's fields.
        val config = radio().apply { notificationSongName = "Station" }
        val controller = start(config, mini())
        poll("""{"song_code":"A","artist_code":"Artist A"}""")
        await { songChanges() == 1 && shown() != listOf("Radio One", "Live") }
        // notificationSongName takes the title's place, while the text still comes from the song's
        // artist.
        assertEquals(listOf("Station", "Artist A"), shown())

        // The config object is changed in place after start, and the next poll follows it.
        config.fillAutomaticallyAudioNotification = false
        poll("""{"song_code":"B","artist_code":"Artist B"}""")
        // With filling off, the title is the config's and the text, which the config leaves unset,
        // is empty.
        assertEquals(listOf("Station", ""), shown())
        controller.destroy()
    }

    companion object {
        /** A 1x1 PNG. */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
    }
}
