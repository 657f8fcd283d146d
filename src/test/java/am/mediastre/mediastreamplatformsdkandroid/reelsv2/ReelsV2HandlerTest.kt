/*
 * Exercises the reels feed against FakePlatform. A media config whose player.reels block opens a
 * vertical ViewPager2 feed; related reels then arrive in batches, and ad reels are inserted at
 * intervals. It also tests the event collector's uploads, the player pool, and the query string
 * added to media URLs. Every test starts the fake platform before it and stops it after. Tests
 * register configs through feed, then wait with idleUntil on conditions read from the pager's view
 * holders and their ExoPlayers. Pages are reached through the pager's inner RecyclerView, so a
 * page that is not laid out yet reads as null.
 */
package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import am.mediastre.mediastreamplatformsdkandroid.FakePlatform
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.PlayerScreen
import am.mediastre.mediastreamplatformsdkandroid.R
import am.mediastre.mediastreamplatformsdkandroid.idleUntil
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.ReelsAdsConfigModel
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.viewpager.ViewPagerMediaAdapter
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.viewpager.ViewPagerMediaHolder
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.flexbox.FlexboxLayout
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReelsV2HandlerTest {
    private val platform = FakePlatform()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startPlatform() {
        platform.start()
    }

    @After
    fun stopPlatform() {
        platform.stop()
    }

    /** reel1 opens the feed with these reels settings; its related reels are the ids given; reel1 is a 5 s WAV, the others 1 s ones. */
    private fun feed(reels: String, related: List<String>, extra: String = "") {
        // reel1's config holds the reels block and any extra fields. extra must begin with a
        // comma.
        platform.json("/video/reel1.json", """{"title":"reel1","src":{"hls":"${platform.media(5)}"},"MDSTRMPID":"p","MDSTRMSID":"s","MDSTRMUID":"u","player":{"reels":$reels}$extra}""")
        // display equals the number of ids, so five ids give display 5. Each entry carries the
        // same value as _id and as id.
        platform.json("/api/media/reel1/related/reels", """{"title":"Related","display":${related.size},"medias":[${related.joinToString(",") { """{"_id":"$it","id":"$it","title":"$it","thumbnail":"","url":""}""" }}]}""")
        // Each related reel is a 1 s WAV. These configs have no MDSTRM ids.
        related.forEach { platform.json("/video/$it.json", """{"title":"T$it","src":{"hls":"${platform.media(1)}"}}""") }
    }

    private fun config() = MediastreamPlayerConfig().apply {
        id = "reel1"
        type = MediastreamPlayerConfig.VideoTypes.VOD
        playerId = "pl"
    }

    /**
     * ViewPager2's first child is its RecyclerView. findViewHolderForAdapterPosition returns null
     * for a position that is not laid out, so a reel that is not bound gives null.
     */
    private fun ViewPager2.page(position: Int): View? = (getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)?.itemView

    /**
     * Nullable because a holder's PlayerView can be read before a player is set on it.
     */
    private fun View.player() = findViewById<PlayerView>(R.id.player_view).player as ExoPlayer?

    private fun ViewPager2.playing(position: Int) = page(position)?.player()?.isPlaying == true

    /** A finger dragging the page up by most of its height, as a user swipes to the next reel. */
    private fun ViewPager2.swipeUp() {
        // Every event in the gesture shares this down time, as MotionEvent expects within one
        // gesture.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) =
            dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, width / 2f, y, 0))
        touch(MotionEvent.ACTION_DOWN, height * 0.9f)
        for (step in 1..8) {
            SystemClock.sleep(16)
            // The finger starts at 90% of the height and rises 10% per step for 8 steps, to 10%: a
            // drag of 80% of the page. Moves are spaced 16 ms apart on the clock the event times
            // come from.
            touch(MotionEvent.ACTION_MOVE, height * (0.9f - 0.1f * step))
        }
        touch(MotionEvent.ACTION_UP, height * 0.1f)
    }

    /** The device has internet, so the collector posts its events. */
    private fun online() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the INTERNET capability is set, and only on the active network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    @Test
    fun playsTheReelsFeedOfAMediaConfigAndSwipesThroughIt() {
        online()
        // The intake answers {}, so the collector's posts get a 200.
        platform.json("/inbound/v1/event/register/", "{}")
        // preload 2 and keepInMemory 2, with four related reels. The extra fields give reel1 a
        // description, four tags and a creation date.
        feed("""{"preload":2,"keepInMemory":2}""", listOf("r2", "r3", "r4", "r5"),
            ""","description":"Opens the feed","tags":["a","b","c","d"],"date_created":"2024-05-03T10:00:00"""")
        val screen = PlayerScreen()

        val player = screen.play(config().apply {
            // With at most 3 tags shown, only the first three of a, b, c, d appear.
            maxAllowedReelsTags = 3
            accessToken = "tok"
            appName = "app"
        })
        idleUntil { "onPlay" in screen.events }
        val pager = screen.container.findViewById<ViewPager2>(R.id.viewPager)
        val first = pager.page(0)!!

        assertEquals(ViewPager2.ORIENTATION_VERTICAL, pager.orientation)
        assertTrue(pager.playing(0))
        val res = context.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}" }
        // reel1's media URI query holds uid, pid and sid from its config's MDSTRM ids and an from
        // appName. It ends with proto, res (screen width x height), sdk, at and dnt.
        assertEquals("uid=u&pid=p&sid=s&an=app&proto=https&res=$res&sdk=true&at=android-app&dnt=true",
            first.player()!!.currentMediaItem!!.localConfiguration!!.uri.encodedQuery)
        // The date 2024-05-03T10:00:00 is shown month first, as 05-03-2024. Tags are shown
        // upper-cased.
        assertEquals(listOf("reel1", "Opens the feed", "05-03-2024"),
            listOf(R.id.reels_title, R.id.reels_description, R.id.reels_date).map { first.findViewById<TextView>(it).text.toString() })
        val tags = first.findViewById<FlexboxLayout>(R.id.reels_tags_container)
        assertEquals(listOf("A", "B", "C"), (0 until tags.childCount).map { (tags.getChildAt(it) as TextView).text })

        // A tap on the controller root pauses: playWhenReady drops and the pause indicator is
        // drawn. The second tap resumes play.
        first.findViewById<View>(R.id.reels_controller_root).performClick()
        assertFalse(first.player()!!.playWhenReady)
        assertEquals(R.drawable.ic_reels_pause, shadowOf(first.findViewById<ImageView>(R.id.reels_play_pause_indicator).drawable).createdFromResId)
        first.findViewById<View>(R.id.reels_controller_root).performClick()
        idleUntil { pager.playing(0) }
        first.findViewById<View>(R.id.reels_mute_button).performClick()
        // Muting from the first page sets volume 0 on the players of both page 0 and page 1.
        assertEquals(listOf(0f, 0f), listOf(0, 1).map { pager.page(it)!!.player()!!.volume })
        first.findViewById<View>(R.id.reels_mute_button).performClick()
        // The visibility button toggles the overlay: the title goes GONE, then VISIBLE on the next
        // tap.
        first.findViewById<View>(R.id.reels_visibility_button).performClick()
        assertEquals(View.GONE, first.findViewById<View>(R.id.reels_title).visibility)
        first.findViewById<View>(R.id.reels_visibility_button).performClick()
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.reels_title).visibility)
        first.findViewById<View>(R.id.reels_back_button).performClick()
        // The pause and resume taps appear as onPause and onPlay between the first onPlay and the
        // back button's onDismissButton.
        assertEquals(listOf("onPlay", "onPause", "onPlay", "onDismissButton"),
            screen.events.filter { it in setOf("onPlay", "onPause", "onDismissButton") })

        // After the swipe, page 1 plays r2, the pager's current item is 1, and page 0 stops.
        pager.swipeUp()
        idleUntil { pager.playing(1) }
        assertTrue(pager.playing(1))
        assertEquals(1, pager.currentItem)
        assertFalse(pager.playing(0))
        assertEquals("r2", pager.page(1)!!.player()!!.currentMediaItem!!.mediaId)
        // body.clone() reads a copy, so the recorded body can be read again on later polls. A
        // match is a post to the intake whose JSON names r2 as content_id.
        val reportsOfR2 = { platform.requests.any { it.requestUrl!!.encodedPath == "/inbound/v1/event/register/" && "\"content_id\":\"r2\"" in it.body.clone().readUtf8() } }
        idleUntil(reportsOfR2)
        assertTrue(reportsOfR2())
        // Players of pages 0 to 2 are captured before release, so they can be checked afterwards.
        val players = (0 until 3).map { pager.page(it)!!.player()!! }

        // releasePlayer releases every captured page player and reports onPlayerClosed.
        player.releasePlayer()
        assertTrue(players.all { it.isReleased })
        assertTrue("onPlayerClosed" in screen.events)
    }

    @Test
    fun anEventQueuedDuringAnUploadGoesOutWithTheNextTick() {
        online()
        val intake = "/inbound/v1/event/register/"
        // The intake holds its headers for 1 s, keeping the first upload in flight while the next
        // event is queued.
        platform.responses[intake] = { MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS) }
        val posts = { platform.requests.filter { it.requestUrl!!.encodedPath == intake } }
        val exo = ExoPlayer.Builder(context).build()
        // The collector is built directly on a bare ExoPlayer, outside any feed.
        val collector = ReelsPlayerCollector(exo, context, "p", "s", "u", "acc", "r1", MediastreamPlayerConfig.Environment.PRODUCTION, DefaultBandwidthMeter.getSingletonInstance(context))

        collector.addPlayerLoadEvent(10)
        collector.track()
        idleUntil { posts().size == 1 }
        // Queued while the first upload is under way: the next tick sends it, and only it.
        collector.addPlayerLoadEvent(20)
        collector.track()
        idleUntil { posts().size == 2 }

        // Each post's data array holds only the loading times queued before its own track call:
        // [10], then [20]. The second event was neither folded into the upload in flight nor sent
        // twice.
        assertEquals(listOf(listOf(10L), listOf(20L)), posts().map { post ->
            JSONObject(post.body.clone().readUtf8()).getJSONArray("data").let { events ->
                (0 until events.length()).map { events.getJSONObject(it).getJSONObject("data").getLong("player_loading_time") }
            }
        })
        exo.release()
    }

    @Test
    fun aRequestWaitingWhenThePoolIsDestroyedGetsNoPlayer() {
        // With the pool's first argument at 1, the first request gets a player while the second is
        // still waiting when destroyPlayers runs.
        val pool = PlayerPool(1, DefaultPreloadManager.Builder(context) { _: Int -> null as DefaultPreloadManager.PreloadStatus? }, DefaultBandwidthMeter.getSingletonInstance(context))
        val handed = mutableListOf<Int>()

        pool.acquirePlayer(1) { handed += 1 }
        pool.acquirePlayer(2) { handed += 2 }
        pool.destroyPlayers()
        // Runs every callback posted to the main looper within 1 s, so a late hand-off to request
        // 2 would show in handed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals(listOf(1), handed)
    }

    private fun manager(provider: DynamicMediaProvider, preload: Int, ads: ReelsAdsConfigModel? = null) =
        ReelsContentManager(context, "pl", platform.server.url("/").toString().trimEnd('/'), provider, ads, preloadDistance = preload)

    /** Runs one fetchNextBatch to its end and gives what it reported. */
    private fun ReelsContentManager.batch(lastId: String): Pair<Int, Int> {
        var result: Pair<Int, Int>? = null
        // The callback gets the start index and count of the items added. The looper is driven
        // until it runs.
        fetchNextBatch(lastId) { start, count -> result = start to count }
        idleUntil { result != null }
        return result!!
    }

    /**
     * Ad items read as "ad", so tests can compare the order of reels and ads.
     */
    private fun DynamicMediaProvider.ids() = (0 until getItemCount()).map { getReelItem(it)!!.let { item -> if (item.isAd) "ad" else item.id } }

    @Test
    fun relatedReelsComeInBatchesOfPreloadAndTheRestWaitsInTheQueue() {
        feed("{}", listOf("r2", "r3", "gone", "r5", "r6"))
        // gone stays in the related list, but its config now gets 404.
        platform.responses.remove("/video/gone.json")
        val provider = DynamicMediaProvider()
        val manager = manager(provider, preload = 2)

        val batches = listOf("reel1", "r3", "r5", "r6").map { manager.batch(it) }

        // reel1's list yields r2 and r3 (0 to 2). The call after r3 yields only r5, since gone
        // gets 404 (2 to 1). Then r6 comes (3 to 1). After that, the related list of r6 is
        // unregistered, and the call reports -1 to 0.
        assertEquals(listOf(0 to 2, 2 to 1, 3 to 1, -1 to 0), batches)
        assertEquals(listOf("r2", "r3", "r5", "r6"), provider.ids())
        // Only two related-list requests go out: the middle calls are served without a new list.
        assertEquals(listOf("reel1", "r6").map { "/api/media/$it/related/reels?player=pl&display=4&dnt=true" },
            platform.requests.map { it.path!! }.filter { "/related/" in it })
    }

    @Test
    fun anAdReelFollowsEveryIntervalContentReelsCountedAcrossBatches() {
        feed("{}", listOf("r2", "r3", "r4", "r5", "r6"))
        val adTag = platform.server.url("/ads/a.xml").toString()
        // The provider already holds reel1, so new items start at index 1.
        val provider = DynamicMediaProvider().apply { addItem(ReelItem("reel1", "", "", "", MediaItem.EMPTY)) }
        val manager = manager(provider, preload = 3, ads = ReelsAdsConfigModel(showTitle = true, url = adTag, interval = 3))

        // Counting reel1, the first three content reels are reel1, r2 and r3, so the first batch
        // adds r2, r3, an ad and r4 (1 to 4).
        assertEquals(1 to 4, manager.batch("reel1"))
        // r4, r5 and r6 are the next three, so the second batch adds r5, r6 and an ad (5 to 3).
        // The count carries over between batches.
        assertEquals(5 to 3, manager.batch("r4"))

        assertEquals(listOf("reel1", "r2", "r3", "ad", "r4", "r5", "r6", "ad"), provider.ids())
        val ad = provider.getReelItem(3)!!
        // The ad's MediaItem carries the tag URL as its ads configuration. showTitle true gives
        // showAdTitle, while showAdDescription stays false.
        assertEquals(adTag, ad.mediaItem.localConfiguration!!.adsConfiguration!!.adTagUri.toString())
        assertTrue(ad.showAdTitle && !ad.showAdDescription)
        // With interval 0, or with no url, no ad is inserted and only content reels are added.
        for (off in listOf(ReelsAdsConfigModel(url = adTag, interval = 0), ReelsAdsConfigModel(interval = 1))) {
            val plain = DynamicMediaProvider()
            manager(plain, preload = 3, ads = off).batch("reel1")
            assertEquals(listOf("r2", "r3", "r4"), plain.ids())
        }
    }

    @Test
    fun theQueryStringCarriesTheIdsTheAppAndTheScreen() {
        val res = context.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}" }
        val app = MediastreamPlayerConfig().apply {
            appName = "app"
            appVersion = "1.0"
            customerID = "c1"
            profileID = "pr1"
            accessToken = "tok"
            maxProfile = "720"
            distributorId = "d1"
            protocol = "http"
        }

        // Each field set appears, in the order uid, pid, sid, an, av, c, profile_id, access_token,
        // max_profile, ds, proto. res, sdk, at and dnt follow.
        assertEquals("?uid=u&pid=p&sid=s&an=app&av=1.0&c=c1&profile_id=pr1&access_token=tok&max_profile=720&ds=d1&proto=http&res=$res&sdk=true&at=android-app&dnt=true",
            buildReelsQueryString(context, ConfigMain(MDSTRMPID = "p", MDSTRMSID = "s", MDSTRMUID = "u"), app))
        // With no ids and no app config, only proto (https here) and the fixed tail remain. Both
        // outputs begin with ?.
        assertEquals("?proto=https&res=$res&sdk=true&at=android-app&dnt=true", buildReelsQueryString(context, ConfigMain(), null))
    }

    @Test
    fun anAdReelThatFailsIsTakenOutOfTheFeed() {
        // interval 2 with two related reels gives reel1, r2, an ad and r3: four items. The tag at
        // /ads/a.xml is unregistered, so it gets 404.
        feed("""{"preload":2,"keepInMemory":1,"ads":{"url":"${platform.server.url("/ads/a.xml")}","interval":2}}""", listOf("r2", "r3"))
        val screen = PlayerScreen()
        screen.play(config())
        idleUntil { "onPlay" in screen.events }
        val pager = screen.container.findViewById<ViewPager2>(R.id.viewPager)
        idleUntil { pager.adapter!!.itemCount == 4 }
        // While page 0 shows, the ad at position 2 is not bound yet.
        assertEquals(null, pager.page(2))

        // Moving to page 1 leads to the ad being taken out, leaving three items.
        pager.currentItem = 1
        idleUntil { pager.adapter!!.itemCount == 3 }
        // r3 moves into position 2 and gets a player of its own.
        idleUntil { pager.playing(1) && pager.page(2)?.player() != null }

        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(listOf("reel1", "r2", "r3"), (0 until 3).map { pager.page(it)!!.player()!!.currentMediaItem!!.mediaId })
        // The current page stays on r2 at index 1 while the ad after it is removed.
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun aHolderTakenFromAnOffScreenAdForAReelDoesNotPlayIt() {
        // Same feed as above, but keepInMemory is 2.
        feed("""{"preload":2,"keepInMemory":2,"ads":{"url":"${platform.server.url("/ads/a.xml")}","interval":2}}""", listOf("r2", "r3"))
        val screen = PlayerScreen()
        screen.play(config())
        idleUntil { "onPlay" in screen.events }
        val pager = screen.container.findViewById<ViewPager2>(R.id.viewPager)
        val pool = (pager.getChildAt(0) as RecyclerView).recycledViewPool
        // The ad is bound off screen, fails (no ads), is taken out and its holder goes to the pool.
        idleUntil { pager.adapter!!.itemCount == 3 && pool.getRecycledViewCount(0) == 1 }
        val holder = pool.getRecycledView(0) as ViewPagerMediaHolder

        // The RecyclerView's reuse of that holder for the reel now at its place.
        (pager.adapter as ViewPagerMediaAdapter).onBindViewHolder(holder, 2)
        holder.onViewAttachedToWindow(holder.itemView)
        idleUntil { holder.itemView.player()?.playbackState == ExoPlayer.STATE_READY }

        assertEquals("r3", holder.itemView.player()!!.currentMediaItem!!.mediaId)
        // The reused holder loads r3 but does not start it while page 0 is current, and page 0
        // keeps playing.
        assertFalse(holder.itemView.player()!!.playWhenReady)
        assertTrue(pager.playing(0))
    }

    @Test
    fun aReelThatFailsToPlayReportsTheErrorAndTheFeedMovesOn() {
        feed("{}", listOf("r2", "r3"))
        // /media/missing.wav does not match the WAV pattern and has no entry, so r2's medium gets
        // 404.
        platform.json("/video/r2.json", """{"title":"r2","src":{"hls":"${platform.server.url("/media/missing.wav")}"}}""")
        val screen = PlayerScreen()
        screen.play(config())
        idleUntil { "onPlay" in screen.events }
        val pager = screen.container.findViewById<ViewPager2>(R.id.viewPager)
        // r2 fails while bound on page 1, but no onError is reported while it is off screen.
        idleUntil { pager.page(1)?.player()?.playerError != null }
        assertTrue(screen.events.none { it.startsWith("onError:") })

        // Once r2 is shown, its error is reported through onError and onPlaybackErrors, and the
        // pager moves on to r3 at index 2.
        pager.currentItem = 1
        idleUntil { pager.playing(2) }

        assertEquals(2, pager.currentItem)
        assertTrue(screen.events.any { it.startsWith("onError:") } && "onPlaybackErrors" in screen.events)
    }
}
