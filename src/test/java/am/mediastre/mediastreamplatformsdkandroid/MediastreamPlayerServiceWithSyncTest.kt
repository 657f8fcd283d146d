/*
 * Drives MediastreamPlayerServiceWithSync under Robolectric the way an app and a car would. Each
 * test starts the FakePlatform and registers the app's config through initializeService. It then
 * creates the service, binds its session binder to the component and reaches it through a
 * MediaController or MediaBrowser built from a SessionToken. Commands travel as EventBus events
 * (MessageEvent, UpdateNotificationEvent) and as session custom commands. Results are read back
 * from the Recorder's event names, the controller's metadata and custom layout, and the requests
 * the fake server logged. The Car provider makes CarConnection see a projected car in the tests
 * that register it, and ottApp serves the app entry and GraphQL answers that Android Auto browsing
 * needs.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.car.app.connection.CarConnection
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class MediastreamPlayerServiceWithSyncTest {
    private val platform = FakePlatform()
    /**
     * Lazy, so the activity is created on first use inside a test rather than when the test
     * instance is built.
     */
    private val screen by lazy { PlayerScreen() }
    /**
     * Receives the player callbacks handed to initializeService; tests search its events list by
     * name.
     */
    private val recorder = Recorder()
    /**
     * The SessionToken of controller() and browser() and the bind-service registration in start()
     * all use this one name, so binding resolves to the service start() created.
     */
    private val component by lazy { ComponentName(screen.activity, MediastreamPlayerServiceWithSync::class.java) }
    /**
     * Every GraphQL request that ottApp's dispatcher sees, in arrival order; the browse test reads
     * it by position.
     */
    private val graphql = mutableListOf<RecordedRequest>()
    /**
     * Set by start(); a test that destroys the service itself sets it back to null so stopPlatform
     * does not destroy it twice.
     */
    private var running: ServiceController<MediastreamPlayerServiceWithSync>? = null

    @Before
    fun startPlatform() {
        platform.start()
    }

    @After
    fun stopPlatform() {
        // Skipped when no service was started or a test already destroyed it.
        running?.destroy()
        platform.stop()
    }

    /** The car's answer to CarConnection's query: connected by projection. */
    class Car : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns one row whose CAR_CONNECTION_STATE column is CONNECTION_TYPE_PROJECTION,
         * whatever the uri or arguments; setupContentProvider registers it under the authority
         * CarConnection queries.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(CarConnection.CAR_CONNECTION_STATE)).apply { addRow(arrayOf(CarConnection.CONNECTION_TYPE_PROJECTION)) }
        /**
         * Nothing is stored: insert returns null, and delete and update report 0 rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Only the id is set; every other field keeps MediastreamPlayerConfig's defaults.
     */
    private fun config(id: String) = MediastreamPlayerConfig().apply { this.id = id }

    /** What an app does: initializeService, then the service starts and is reached through its session. */
    private fun start(config: MediastreamPlayerConfig, mini: MediastreamMiniPlayerConfig = MediastreamMiniPlayerConfig()): MediastreamPlayerServiceWithSync {
        // The false and "acc" arguments are the same in every test; recorder receives the
        // callbacks the tests assert on.
        MediastreamPlayerServiceWithSync.initializeService(screen.activity, screen.activity, config, screen.container,
            screen.playerView, mini, false, "acc", recorder)
        // create() runs after initializeService has taken the config; the controller is kept in
        // running so tests can send start commands and destroy it.
        val service = Robolectric.buildService(MediastreamPlayerServiceWithSync::class.java).create().also { running = it }.get()
        // Tells Robolectric which binder a bindService for component returns, so controllers and
        // browsers built from a SessionToken connect to this instance's session.
        shadowOf(screen.activity.application).setComponentNameAndServiceForBindService(component,
            service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
        return service
    }

    /**
     * Used for controller and browser builds, custom commands and browse results; get() runs only
     * after the wait, so it reads the finished result.
     */
    private fun <T> done(future: ListenableFuture<T>): T {
        idleUntil { future.isDone }
        return future.get()
    }

    /**
     * Connects to the service's session as a plain controller; browser() connects as a
     * MediaBrowser, which can also browse the library.
     */
    private fun controller() = done(MediaController.Builder(screen.activity, SessionToken(screen.activity, component)).buildAsync())

    private fun browser() = done(MediaBrowser.Builder(screen.activity, SessionToken(screen.activity, component)).buildAsync())

    /**
     * Asserts after waiting, so a condition that is still false when idleUntil returns fails the
     * test instead of passing through.
     */
    private fun await(done: () -> Boolean) {
        idleUntil(done)
        assertTrue(done())
    }

    /**
     * Sends the action with empty extras and waits for the session's result, so the callbacks it
     * triggers can be checked right after.
     */
    private fun send(controller: MediaController, action: String) {
        done(controller.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), Bundle.EMPTY))
    }

    /**
     * The custom action of each button in the controller's custom layout, in layout order; null
     * for a button that has no session command.
     */
    private fun layout(controller: MediaController) = controller.customLayout.map { it.sessionCommand?.customAction }

    @Test
    fun theServicesPlayerFollowsTheAppInTheCarAndIsReleasedWhenStopped() {
        // With this provider registered, CarConnection reports a projected car for the rest of the
        // test.
        Robolectric.setupContentProvider(Car::class.java, "androidx.car.app.connection")
        platform.config("/video/vod1.json", seconds = 30)
        val service = start(config("vod1"))
        // The MediastreamPlayer the service built: it is flagged as coming from the sync service,
        // and its ExoPlayer is the one the session exposes.
        val player = service.retrieveMsPlayer()!!
        assertTrue(player.isFromSyncService)
        assertSame(player.msPlayer, service.mediaLibrarySession!!.player)

        val controller = controller()
        // The app hands over its controller and config on EventBus; with a car connected, vod1 is
        // expected to play and the screen's view to show the service's own ExoPlayer rather than
        // the controller (compare the test without a car).
        EventBus.getDefault().post(MessageEvent(controller, config("vod1")))
        await { "onPlay" in recorder.events && controller.currentMediaItem?.mediaId == "vod1" }
        assertSame(player.msPlayer, screen.playerView.player)

        // The session metadata, as the controller sees it, is expected to take songName as its
        // title and description as its artist.
        EventBus.getDefault().post(UpdateNotificationEvent(MediastreamMiniPlayerConfig().apply { songName = "Song X"; description = "Artist X" }))
        await { controller.mediaMetadata.title == "Song X" }
        assertEquals("Artist X", controller.mediaMetadata.artist)
        // Each custom command maps to one recorder event, in order: NEXT_BUTTON to onNext,
        // PREVIOUS_BUTTON to onPrevious.
        send(controller, MediastreamPlayerServiceWithSync.NEXT_BUTTON)
        send(controller, MediastreamPlayerServiceWithSync.PREVIOUS_BUTTON)
        assertEquals(listOf("onNext", "onPrevious"), recorder.events.filter { it == "onNext" || it == "onPrevious" })

        // Delivers a STOP_SERVICE intent with no flags and start id 2; the service is expected to
        // stop itself.
        running!!.withIntent(Intent("STOP_SERVICE")).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The test destroys the service here and clears running, so stopPlatform does not destroy
        // it again.
        running!!.destroy()
        running = null
        // Destroying ends the session: the controller disconnects, the player's ExoPlayer and the
        // session become null, and onPlayerClosed is reported.
        await { !controller.isConnected }
        assertNull(player.msPlayer)
        assertNull(service.mediaLibrarySession)
        assertTrue("onPlayerClosed" in recorder.events)
    }

    @Test
    fun withoutACarTheAppShowsItsControllerAndRemovingTheTaskReleasesAll() {
        val service = start(config("vod1"))
        val player = service.retrieveMsPlayer()!!
        val controller = controller()
        // No Car provider is registered here, so the view is expected to show the app's controller
        // while the service's own ExoPlayer holds no media items.
        EventBus.getDefault().post(MessageEvent(controller, config("vod1")))
        // Runs the main looper's queued tasks before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(controller, screen.playerView.player)
        assertEquals(0, player.msPlayer!!.mediaItemCount)

        // Removing the app's task is expected to stop the service, release its player, clear the
        // static msConfig and then disconnect the controller.
        service.onTaskRemoved(Intent())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(player.msPlayer)
        assertNull(MediastreamPlayerServiceWithSync.msConfig)
        await { !controller.isConnected }
    }

    @Test
    fun customCommandsAndTheirButtons() {
        // next_button: next(), and handleNextButtonClick() with loadNextAutomatically and setStateNext;
        // previous_button: previous(), and playPrev() with loadNextAutomatically and setStatePrev;
        // a button whose state is off keeps its place as an invisible one.
        Robolectric.setupContentProvider(Car::class.java, "androidx.car.app.connection")
        // vod1 links back to vod0, and vod0 forward to vod2; each extra adds a field to that media
        // config's JSON.
        platform.config("/video/vod1.json", seconds = 30, extra = ""","prev":"vod0"""")
        platform.config("/video/vod0.json", seconds = 30, extra = ""","next":"vod2"""")
        platform.config("/video/vod2.json", seconds = 30)
        // Only setStatePrev is on at first, so the layout starts with previous_button and an
        // invisible placeholder where next would be.
        start(config("vod1").apply { loadNextAutomatically = true; autoplay = false }, MediastreamMiniPlayerConfig().apply { setStatePrev = true })
        val controller = controller()
        EventBus.getDefault().post(MessageEvent(controller, config("vod1")))
        await { controller.currentMediaItem?.mediaId == "vod1" && layout(controller).size == 2 }
        assertEquals(listOf("previous_button", "invisible_button"), layout(controller))

        // With next off, NEXT_BUTTON only reports onNext and loads nothing, and INVISIBLE_BUTTON
        // reports nothing that the filter keeps.
        send(controller, MediastreamPlayerServiceWithSync.NEXT_BUTTON)
        send(controller, MediastreamPlayerServiceWithSync.INVISIBLE_BUTTON)
        assertEquals(listOf("onNext"), recorder.events.filter { it == "onNext" || it.startsWith("onNewSource") })
        send(controller, MediastreamPlayerServiceWithSync.PREVIOUS_BUTTON)
        await { controller.currentMediaItem?.mediaId == "vod0" }

        // A fresh mini config turns next on and leaves prev at its default, so the two buttons
        // swap which one is invisible.
        EventBus.getDefault().post(UpdateNotificationEvent(MediastreamMiniPlayerConfig().apply { setStateNext = true }))
        await { layout(controller) == listOf("invisible_button", "next_button") }
        send(controller, MediastreamPlayerServiceWithSync.NEXT_BUTTON)
        await { controller.currentMediaItem?.mediaId == "vod2" }
        // Trace: the first NEXT gives onNext; PREVIOUS gives two onPrevious and loads vod0; the
        // second NEXT gives two onNext and requests vod2. takeWhile stops before vod2's
        // onNewSourceAdded, so later events cannot change the list.
        assertEquals(listOf("onNext", "onPrevious", "onPrevious", "onNewSourceAdded:vod0", "onNext", "onNext", "nextEpisodeLoadRequested:vod2"),
            recorder.events.filter { it in setOf("onNext", "onPrevious") || it.startsWith("onNewSource") || it.startsWith("nextEpisodeLoad") }
                .takeWhile { it != "onNewSourceAdded:vod2" })
    }

    /** The app's OTT entry, its release.json with Android Auto's tabs and the GraphQL answers, on the fake platform. */
    private fun ottApp(tabs: String = """{"id":"tab_live","title":"Radio","image":"live_icon"},{"id":"tab_podcast","title":"Podcasts"}""") {
        // The server root without its trailing slash, so URLs built as "$base/..." contain a
        // single slash.
        val base = platform.server.url("/").toString().trimEnd('/')
        // The app's OTT entry points to its folder on this same server, where release.json names
        // the GraphQL endpoint, its client header and the Android Auto tabs.
        platform.json("/ott", """{"status":"OK","data":"$base/apps/a1"}""")
        platform.json("/apps/a1/release.json", """{"config":{"graph":{"url":"$base/graphql","headers":{"x-client-id":"c1"}},"androidAuto":[$tabs]}}""")
        // Keeps the dispatcher that serves the platform's files, so every request that is not for
        // GraphQL still reaches it.
        val files = platform.server.dispatcher
        platform.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (!request.path!!.startsWith("/graphql")) return files.dispatch(request)
                graphql += request
                // clone() reads a copy of the body buffer and leaves the recorded body intact, so
                // the test can read it again later.
                val query = request.body.clone().readUtf8()
                // Answers by the query name found in the body, checked in this order; anything
                // else gets the episode page. Seasons come back as S2 before S1, and episodes as
                // e2, a content-less e0, then e1.
                return MockResponse().setBody(when {
                    "getLives" in query -> """{"data":{"getLives":[{"_id":"r1","name":"Radio 1","slug":"r","thumbnail":"$base/r1.jpg"}]}}"""
                    "getShows" in query -> """{"data":{"getShows":[{"_id":"s1","title":"Show","slug":"s","details":{"images":{"square":"$base/s1.jpg"}}}]}}"""
                    "getSeasons" in query -> """{"data":{"getSeasons":[{"_id":"z2","title":"S2","order":2,"pictures":{"square":"$base/z2.jpg"}},""" +
                        """{"_id":"z1","title":"S1","order":1,"description":"First","pictures":{}}]}}"""
                    else -> """{"data":{"getEpisodesPaginated":{"total":3,"pages":1,"data":[""" +
                        """{"_id":"e2","title":"E2","order":2,"images":["$base/e2.jpg"],"content":{"duration":3725}},""" +
                        """{"_id":"e0","title":"No content","order":0},{"_id":"e1","title":"E1","order":1,"content":{"duration":125}}]}}}"""
                })
            }
        }
    }

    /**
     * Browses the first page, up to 100 children, of an id and waits for the result.
     */
    private fun MediaBrowser.children(id: String) = done(getChildren(id, 0, 100, null))

    private fun List<MediaItem>.titles() = map { it.mediaMetadata.title.toString() }

    @Test
    fun androidAutoBrowsesTheAppsTabsLivesAndPodcasts() {
        ottApp()
        start(config("vod1"))
        val browser = browser()
        assertEquals("root", done(browser.getLibraryRoot(null)).value!!.mediaId)

        val tabs = browser.children("root").value!!
        assertEquals(listOf("Radio", "Podcasts"), tabs.titles())
        // A tab's image names its artwork; Podcasts, which has no image, gets home_icon.
        assertEquals(listOf("live_icon", "home_icon"), tabs.map { it.mediaMetadata.artworkUri!!.lastPathSegment })
        val lives = browser.children(tabs[0].mediaId).value!!
        assertEquals(listOf("Radio 1"), lives.titles())
        assertEquals(platform.server.url("/r1.jpg").toString(), lives[0].mediaMetadata.artworkUri.toString())
        val shows = browser.children(tabs[1].mediaId).value!!
        assertEquals(listOf("Show"), shows.titles())
        val seasons = browser.children(shows[0].mediaId).value!!
        // Seasons are listed by their order, S1 before S2, although GraphQL sent them reversed; S2
        // has no description and gets an empty subtitle, and S1 has no pictures yet still carries
        // artwork bytes.
        assertEquals(listOf("S1", "S2"), seasons.titles())
        assertEquals(listOf("First", ""), seasons.map { it.mediaMetadata.subtitle.toString() })
        assertTrue(seasons[0].mediaMetadata.artworkData!!.isNotEmpty())
        val episodes = browser.children(seasons[1].mediaId).value!!
        // e0 has no content and is left out; e1 and e2 follow their order. Durations in seconds
        // become subtitles: 125 gives 02:05, and 3725 gives 01:02:05 (1 h 2 min 5 s).
        assertEquals(listOf("E1", "E2"), episodes.titles())
        assertEquals(listOf("02:05", "01:02:05"), episodes.map { it.mediaMetadata.subtitle.toString() })
        assertTrue(episodes.all { it.mediaMetadata.isPlayable == true })

        // The first request the server sees is the OTT lookup, keyed by the app's package name.
        assertEquals("/ott?appId=" + screen.activity.packageName, platform.requests.first().path)
        assertTrue(graphql.all { it.getHeader("x-client-id") == "c1" })
        // GraphQL requests in order: lives, shows, seasons of s1, then episodes of z2 (seasons[1],
        // which is S2 after sorting), page 1 with a limit of 50.
        val bodies = graphql.map { it.body.clone().readUtf8() }
        assertTrue(bodies[0].contains("getLives(page: { limit: 20 })"))
        assertTrue(bodies[2].contains("\"id\": \"s1\""))
        assertTrue(bodies[3].contains("\"season\": \"z2\"") && bodies[3].contains("\"limit\": 50") && bodies[3].contains("\"page\": 1"))
    }

    @Test
    fun browsingRoutesByTheIdAndFailsWithoutTheApp() {
        // Before the root is read, and for an id of no known kind, the browse fails; a tab of
        // another kind is listed but leads nowhere; without the app's OTT entry the root is empty.
        ottApp("""{"id":"tab_live","title":"Radio","image":"favorite_icon"},{"id":"tab_news","title":"News","image":"search_icon"}""")
        start(config("vod1"))
        val browser = browser()
        assertEquals(SessionError.ERROR_BAD_VALUE, browser.children("tab_live0_iconApi_x").resultCode)
        val tabs = browser.children("root").value!!
        // The icon names the app gives are kept as the tabs' artwork.
        assertEquals(listOf("favorite_icon", "search_icon"), tabs.map { it.mediaMetadata.artworkUri!!.lastPathSegment })
        assertEquals(listOf("Radio 1"), browser.children(tabs[0].mediaId).value!!.titles())
        assertEquals(SessionError.ERROR_BAD_VALUE, browser.children(tabs[1].mediaId).resultCode)
        assertEquals(SessionError.ERROR_BAD_VALUE, browser.children("r1").resultCode)

        // /ott now answers with a 404 error, and reading root again gives no tabs, so the root is
        // looked up anew on each read.
        platform.json("/ott", """{"status":"ERROR","data":""}""", code = 404)
        assertEquals(emptyList<MediaItem>(), browser.children("root").value!!)
    }

    @Test
    fun androidAutoPlaysAPickedLiveWithItsNowPlayingAndAnEpisodeThenItsNext() {
        ottApp()
        // r1 and both episodes are served only as mp3; e1 lasts 1 s and names e2 as its next.
        platform.config("/live-stream/r1.json", seconds = 30, formats = listOf("mp3"))
        // Now-playing data for r1, expected to show up as the session's title and artist.
        platform.json("/events/currentSong/r1.json", """{"song_code":"Song A","artist_code":"Artist A"}""")
        platform.config("/episode/e1.json", seconds = 1, formats = listOf("mp3"), extra = ""","next":"e2"""")
        platform.config("/episode/e2.json", seconds = 1, formats = listOf("mp3"))
        start(config("vod1"))
        val browser = browser()
        val tabs = browser.children("root").value!!
        // Picks Radio 1 from the live tab and plays it, using the browser as a controller.
        browser.setMediaItem(browser.children(tabs[0].mediaId).value!![0])
        browser.prepare()
        browser.play()
        await { "onPlay" in recorder.events && browser.mediaMetadata.title == "Song A" }
        assertEquals("Artist A", browser.mediaMetadata.artist)
        assertEquals("r1", browser.currentMediaItem?.mediaId)

        // Podcasts tab, then Show, then its first season (S1); the first child of that season is
        // e1.
        val season = browser.children(browser.children(tabs[1].mediaId).value!![0].mediaId).value!![0]
        browser.setMediaItem(browser.children(season.mediaId).value!![0])
        browser.prepare()
        browser.play()
        // e1 lasts only 1 s, so reaching e2 shows that the end of an episode loads its next one.
        await { browser.currentMediaItem?.mediaId == "e2" }
        assertTrue("/episode/e1.json" in platform.paths() && "nextEpisodeLoadRequested:e2" in recorder.events)
    }
}
