package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.AdCustomAtributte
import android.view.View
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val platform = FakePlatform()
    private val screen by lazy { PlayerScreen() }

    @Before
    fun startPlatform() {
        platform.start()
    }

    @After
    fun stopPlatform() {
        platform.stop()
    }

    private fun config(id: String, type: MediastreamPlayerConfig.VideoTypes = MediastreamPlayerConfig.VideoTypes.LIVE) =
        MediastreamPlayerConfig().apply {
            this.id = id
            this.type = type
        }

    /**
     * The DAI proxy hands out stream S1 of path: a multivariant HLS manifest whose 3 s fMP4 PCM
     * segment marks its ad at 1 s with ID3 frames (google_a, _b, _c) in emsg boxes, as Google DAI does.
     */
    private fun daiStream(mediaId: String, path: String) {
        val manifest = "https://dai.google.com$path/S1/master.m3u8"
        platform.json(path, """{"stream_id":"S1","stream_manifest":"$manifest","polling_frequency":1}""")
        platform.json("/live-stream-gdai/$mediaId$path/S1/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=128000\n${platform.server.url("/media.m3u8")}\n")
        platform.json("/media.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:3.0,\n${platform.server.url("/seg.mp4")}\n#EXT-X-ENDLIST\n")
        val segment = platformstub.fmp4(3.0, null)
        val moof = String(segment, Charsets.ISO_8859_1).indexOf("moof") - 4
        val marked = segment.copyOf(moof) + listOf("a", "b", "c").map { id3Emsg("google_$it", it[0].code) }.reduce(ByteArray::plus) + segment.copyOfRange(moof, segment.size)
        platform.responses["/seg.mp4"] = { MockResponse().setBody(Buffer().write(marked)) }
    }

    /** An emsg box (version 0, at 1 s) holding an ID3 tag of one TXXX frame of value. */
    private fun id3Emsg(value: String, id: Int): ByteArray {
        val txxx = byteArrayOf(3, 0) + value.toByteArray()
        val id3 = "ID3".toByteArray() + byteArrayOf(4, 0, 0, 0, 0, 0, (10 + txxx.size).toByte()) +
            "TXXX".toByteArray() + byteArrayOf(0, 0, 0, txxx.size.toByte(), 0, 0) + txxx
        val body = byteArrayOf(0, 0, 0, 0) + "https://aomedia.org/emsg/ID3\u0000\u0000".toByteArray() +
            ByteBuffer.allocate(16).putInt(1000).putInt(1000).putInt(0).putInt(id).array() + id3
        return ByteBuffer.allocate(8).putInt(8 + body.size).put("emsg".toByteArray()).array() + body
    }

    @Test
    fun theMediaAdTagGoesToTheAdsLoaderWithItsQueryAndItsErrorReachesTheApp() {
        platform.config("/video/vod1.json", extra = ""","ads":{"map":"${platform.server.url("/ads/map.xml")}","skipAtMessage":""}""")

        val player = screen.play(config("vod1", MediastreamPlayerConfig.VideoTypes.VOD).apply {
            googleImaPpid = "pp1"
            cachedRdid = "rd1"
            cachedIsLat = "0"
        })
        idleUntil { "onEnd" in screen.events }

        assertEquals(
            platform.server.url("/ads/map.xml").toString() +
                "?mobile=true&platformType=android&custom.ppid=pp1&custom.rdid=rd1&custom.idtype=aaid&custom.is_lat=0",
            player.msPlayer?.currentMediaItem?.localConfiguration?.adsConfiguration?.adTagUri.toString()
        )
        assertTrue(screen.events.toString(), "onAdErrorEvent" in screen.events && "onEnd" in screen.events)
    }

    @Test
    fun aLiveDaiMediaPlaysTheProxyStreamAndShowsTheClickThroughOfItsAdUntilReleased() {
        platform.config("/live-stream/dai1.json", 1, ""","ad_insertion_google":{"enabled":true,"asset_key":"k1"}""")
        daiStream("dai1", "/linear/v1/hls/event/k1/stream")
        val metadata = "/linear/v1/pa/event/k1/stream/S1/metadata"
        // Only the last mark of the segment names the ad.
        platform.json(metadata, """{"tags":{"google_c":{"ad":"ad1"}},"ads":{"ad1":{"clickthrough_url":"https://advertiser.example/go"}}}""")

        val player = screen.play(config("dai1"))
        val clicker = { screen.playerView.findViewById<View>(R.id.dai_clicker_layout) }
        idleUntil {
            clicker()?.takeIf { it.visibility == View.VISIBLE }?.performClick()
            shadowOf(screen.activity).peekNextStartedActivity() != null
        }
        assertEquals("https://advertiser.example/go", shadowOf(screen.activity).nextStartedActivity?.dataString)
        // Three ticks of the verify timer with no marks hide it; the marks met again show it again.
        idleUntil { "onEnd" in screen.events && clicker()?.visibility == View.GONE }
        player.msPlayer!!.seekTo(0)
        idleUntil { clicker()?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, clicker()?.visibility)
        idleUntil { screen.events.count { it == "onEnd" } == 2 }
        player.releasePlayer()
        val polls = platform.paths().count { it == metadata }
        Thread.sleep(1500)

        assertTrue(screen.events.toString(), "onEnd" in screen.events && polls > 0)
        val post = platform.requests.first { it.path!!.startsWith("/linear/v1/hls/event/k1/stream") }
        assertEquals("POST", post.method)
        assertEquals("aaid", post.requestUrl!!.queryParameter("idtype"))
        val manifest = platform.requests.first { it.requestUrl!!.encodedPath.endsWith("/S1/master.m3u8") }
        assertEquals("S1", manifest.requestUrl!!.queryParameter("adInsertionGoogleStreamId"))
        assertEquals(polls, platform.paths().count { it == metadata })
        assertEquals(View.GONE, clicker()?.visibility)
    }

    @Test
    fun anAdTagOnADaiMediaRunsAsPrerollBeforeTheStreamPlaysOnce() {
        platform.config("/live-stream/dai1.json", 1, ""","ad_insertion_google":{"enabled":true,"asset_key":"k1"}""")
        daiStream("dai1", "/linear/v1/hls/event/k1/stream")

        val player = screen.play(config("dai1").apply { adURL = platform.server.url("/ads/pre.xml").toString() })
        idleUntil { "onEnd" in screen.events }

        assertTrue(screen.events.toString(), "onAdErrorEvent" in screen.events && "onEnd" in screen.events)
        assertNull(player.prerollPlayerForSsai)
        assertEquals(player.msPlayer, screen.playerView.player)
        assertEquals(1, platform.paths().count { it == "/seg.mp4" })
        player.releasePlayer()
    }

    @Test
    fun theDaiStreamIsAskedByTheVodIdsOrTheKeyOfTheFormatAndAFailedAskPlaysThePlainSource() {
        // VOD: source and video ids.
        platform.config("/video/daivod1.json", 1, ""","ad_insertion_google":{"enabled":true,"source_id":"s1","video_id":"v1"}""")
        daiStream("daivod1", "/ondemand/hls/content/s1/vid/v1/stream")
        screen.play(config("daivod1", MediastreamPlayerConfig.VideoTypes.VOD)).also {
            idleUntil { "onEnd" in screen.events }
            it.releasePlayer()
        }
        assertTrue(screen.events.toString(), "onEnd" in screen.events && "/seg.mp4" in platform.paths())

        // DASH: the DASH key; a failed stream request plays the media's own source.
        val dash = PlayerScreen()
        platform.config("/live-stream/dai2.json", 1, ""","ad_insertion_google":{"enabled":true,"asset_key":"k2","asset_key_dash":"k2d"}""", listOf("hls", "mpd"))
        platform.json("/linear/v1/dash/event/k2d/stream", """{"error":"no stream"}""", 500)
        dash.play(config("dai2").apply { videoFormat = MediastreamPlayerConfig.AudioVideoFormat.DASH })
        idleUntil { "onEnd" in dash.events }
        assertTrue(dash.events.toString(), "onEnd" in dash.events && "/linear/v1/dash/event/k2d/stream" in platform.paths())
        assertEquals(1, platform.paths().count { it == "/media/1s.wav" })
    }

    @Test
    fun theAdQueryNamesOnePpidAndTheCachedDeviceIdsUnlessGiven() {
        fun query(url: String = "https://ads.example/tag", platform: String = "android", set: MediastreamPlayerConfig.() -> Unit) =
            MediastreamPlayerConfig().apply(set).getAdQueryString(platform, url)
        val base = "?mobile=true&platformType=android"

        assertEquals("$base&custom.ppid=g", query { googleImaPpid = "g"; customerID = "c" })
        assertEquals("$base&custom.ppid=c", query { customerID = "c" })
        assertEquals("$base&custom.PPID=a", query { googleImaPpid = "g"; adCustomAtributtes = arrayListOf(AdCustomAtributte("PPID", "a")) })
        assertEquals("&mobile=true&platformType=android", query("https://ads.example/tag?ppid=x") { googleImaPpid = "g" })
        assertEquals(
            "?mobile=true&platformType=firetv&custom.rdid=r&custom.idtype=afai&custom.is_lat=1",
            query(platform = "firetv") { cachedRdid = "r"; cachedIsLat = "1" }
        )
        assertEquals(base, query { cachedRdid = "r" })
        assertEquals(
            "mobile=true&platformType=android&custom.idtype=ppid&custom.is_lat=0",
            query("https://ads.example/tag?rdid=z&") { cachedRdid = "r"; cachedIsLat = "0"; adCustomAtributtes = arrayListOf(AdCustomAtributte("idtype", "ppid")) }
        )
    }

    @Test
    fun customAttributesJoinTheAdQueryWithCustParamsEncodedOnce() {
        val config = MediastreamPlayerConfig().apply {
            adCustomAtributtes = arrayListOf(
                AdCustomAtributte("section", "news"),
                AdCustomAtributte("empty", ""),
                AdCustomAtributte("cust_params", "a=1&b=2")
            )
        }
        val encoded = "custom.section=news&custom.cust_params=a%3D1%26b%3D2"
        assertEquals("?mobile=true&platformType=android&$encoded", config.getAdQueryString("android", "https://ads.example/tag"))
        config.adCustomAtributtes!![2].value = "a%3D1%26b%3D2"
        assertEquals("mobile=true&platformType=android&$encoded", config.getAdQueryString("android", "https://ads.example/tag?"))
        assertNull(config.getAdQueryString("android", null))
    }
}
