// Stand-in for the outside services the SDK talks to, which can't be had here: the platform's API
// (media configs, related reels), the live-audio now-playing service, Google's DAI stream proxy,
// the analytics intakes (both collectors' and Konodrac's) and the Android Auto OTT API with its
// GraphQL. It serves all of them on 127.0.0.1, computing every reply from catalogue.json beside it
// and the request, and generates what they point at: WAV media (fragmented MP4 of the same samples
// for DAI stream segments), images, WebVTT and VAST. The SDK reaches it through
// -Dplatform.base.url=http://127.0.0.1:PORT (see utils/Util.platformUrl).
package platformstub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * `PlatformServerKt <port> [catalogue]`: port 0 takes any free one. Serves until killed.
 */
fun main(args: Array<String>) {
    val server = PlatformServer(File(args.getOrNull(1) ?: "stubs/platform/catalogue.json"), args.getOrNull(0)?.toInt() ?: 0)
    server.log = { System.err.println(it) }
    server.start()
    println("platform stand-in listening on ${server.url}")
}

/**
 * The stand-in, for use in-process too: `PlatformServer(file).start()`, then point
 * platform.base.url at [url]; [stop] ends it.
 */
class PlatformServer(catalogueFile: File, private val port: Int = 0) {
    val catalogue = Catalogue.load(catalogueFile)

    /** Every event the two collectors posted, in arrival order. */
    val events: MutableList<JsonElement> = CopyOnWriteArrayList()

    /** Every Konodrac call, as its query parameters. */
    val konodracEvents: MutableList<Map<String, String>> = CopyOnWriteArrayList()

    /** Called with one line per request when set. */
    var log: ((String) -> Unit)? = null

    /** The media of each DAI stream handed out, by stream id. */
    private val streams = ConcurrentHashMap<String, Catalogue.Media>()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: error("not started")}"

    fun start(): PlatformServer {
        executor = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            executor = this@PlatformServer.executor
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // Requests and replies

    private class Call(val exchange: HttpExchange, val base: String, val query: Map<String, String>, val body: String) {
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    }

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private fun json(value: Any?, status: Int = 200) = Reply(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray())
    private fun text(value: String, type: String) = Reply(200, "$type; charset=utf-8", value.toByteArray())
    private fun fail(status: Int, message: String) = json(mapOf("status" to "ERROR", "message" to message), status)

    private class Route(val method: String, pattern: String, val handle: (Call, List<String>) -> Reply) {
        val regex = Regex(pattern)
    }

    private val routes = listOf(
        Route("GET", "/(video|live-stream|episode)/([^/]+)\\.json") { c, m -> mediaConfig(c, m[1], m[2]) },
        Route("GET", "/api/media/([^/]+)/related/reels") { c, m -> relatedReels(c, m[1]) },
        Route("GET", "/events/currentSong/([^/]+)\\.json") { _, m -> currentSong(m[1]) },
        Route("POST", "/linear/v1/(hls|dash)/event/([^/]+)/stream") { c, m -> daiStream(c, m[1], m[2], null) },
        Route("POST", "/ondemand/(hls|dash)/content/([^/]+)/vid/([^/]+)/stream") { c, m -> daiStream(c, m[1], null, m[2] to m[3]) },
        Route("GET", "(?:/live-stream-gdai/([^/]+))?/.+/stream/([^/]+)/(master\\.m3u8|manifest\\.mpd)") { c, m -> daiManifest(c, m[1], m[2], m[3]) },
        Route("GET", "/linear/v1/pa/event/([^/]+)/stream/([^/]+)/metadata") { c, m -> daiMetadata(c, m[1], m[2]) },
        Route("POST", "/inbound/v1/event/register/?") { c, _ -> intake(c) },
        Route("GET", "/inbound/v1/event/register/?") { _, _ -> json(mapOf("count" to events.size, "events" to events)) },
        Route("GET", "/trackcl") { c, _ -> konodrac(c) },
        Route("GET", "/ott") { c, _ -> ottApp(c) },
        Route("GET", "/apps/([^/]+)/release\\.json") { c, m -> release(c, m[1]) },
        Route("POST", "/graphql/?") { c, _ -> graphql(c) },
        Route("GET", "/media/([^/]+)\\.wav") { _, m -> media(m[1])?.let { Reply(200, "audio/wav", wav(it.seconds, it.tone)) } ?: unknownMedia(m[1]) },
        Route("GET", "/media/([^/]+)\\.mp4") { _, m -> media(m[1])?.let { Reply(200, "audio/mp4", fmp4(it.seconds, it.tone)) } ?: unknownMedia(m[1]) },
        Route("GET", "/ads/([^/]+)\\.xml") { c, m -> catalogue.ad(m[1])?.let { text(vast(it, c.base), "application/xml") } ?: unknownAd(m[1]) },
        Route("GET", "/ads/([^/]+)\\.wav") { _, m -> catalogue.ad(m[1])?.let { Reply(200, "audio/wav", wav(it.seconds, 880)) } ?: unknownAd(m[1]) },
        Route("GET", "/ads/([^/]+)/impression") { _, m -> catalogue.ad(m[1])?.let { Reply(204, "text/plain", ByteArray(0)) } ?: unknownAd(m[1]) },
        Route("GET", "/subtitles/([^/]+)/([^/]+)\\.vtt") { _, m -> subtitles(m[1], m[2]) },
        Route("GET", "/preview/([^/]+)\\.(vtt|jpg)") { c, m -> preview(c, m[1], m[2]) },
        Route("GET", "/images/([^/]+)/(poster|thumb|square|logo)\\.(jpg|png)") { _, m -> picture(m[1], m[2], m[3]) },
        Route("GET", "/nowplaying/([^/]+)/(\\d+)\\.jpg") { _, m -> songPicture(m[1], m[2].toInt()) },
    )

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val path = uri.path
            val matches = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it.groupValues } }
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${exchange.localAddress.port}"
            val call = Call(exchange, "http://$host", query, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val match = matches.find { it.first.method == exchange.requestMethod }
            when {
                match != null -> match.first.handle(call, match.second)
                matches.isNotEmpty() -> fail(405, "${exchange.requestMethod} is not served on $path")
                else -> fail(404, "Nothing is served on $path")
            }
        } catch (e: Exception) {
            fail(500, "${e.javaClass.simpleName}: ${e.message}")
        }
        send(exchange, reply)
    }

    /** Sends the reply, honouring a single byte range (players ask for one when they seek). */
    private fun send(exchange: HttpExchange, reply: Reply) {
        var status = reply.status
        var body = reply.body
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        if (range != null && status == 200) {
            val (from, to) = range.destructured
            val start = from.toLongOrNull() ?: (body.size - (to.toLongOrNull() ?: 0)).coerceAtLeast(0)
            val end = if (from.isEmpty()) body.size - 1L else minOf(to.toLongOrNull() ?: Long.MAX_VALUE, body.size - 1L)
            if (start >= body.size) {
                exchange.responseHeaders.add("Content-Range", "bytes */${body.size}")
                status = 416
                body = ByteArray(0)
            } else {
                exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${body.size}")
                status = 206
                body = body.copyOfRange(start.toInt(), end.toInt() + 1)
            }
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        log?.invoke("${exchange.requestMethod} ${exchange.requestURI} -> $status")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    private fun media(id: String) = catalogue.media(id)
    private fun unknownMedia(id: String) = fail(404, "Media '$id' does not exist")
    private fun unknownAd(id: String) = fail(404, "Ad tag '$id' does not exist")

    // Media configs (model/config/ConfigMain.kt)

    private fun mediaConfig(c: Call, type: String, id: String): Reply {
        val m = media(id) ?: return unknownMedia(id)
        if (m.type != type) return fail(404, "Media '$id' is of type ${m.type}, not $type")
        val account = catalogue.account(m.account)
        val b = c.base
        val wavUrl = "$b/media/$id.wav"
        val src = linkedMapOf("hls" to wavUrl, "mpd" to wavUrl, "mp4" to wavUrl)
        if (m.audio == true) src += mapOf("mp3" to wavUrl, "icecast" to wavUrl)
        val (prev, next) = catalogue.neighbours(m)
        val season = catalogue.seasonOf(id)
        val dai = m.dai
        val adTag = m.ads?.firstOrNull()?.takeIf { dai == null }
        val config = linkedMapOf(
            "_id" to id, "id" to id, "type" to m.type, "account" to account.id,
            "title" to m.title, "description" to m.description.orEmpty(), "tags" to m.tags.orEmpty(),
            "date_created" to m.created,
            "poster" to "$b/images/$id/poster.jpg", "preview_thumbnail" to "$b/images/$id/thumb.jpg",
            "src" to src, "isAudio" to (m.audio == true), "show_title" to (m.showTitle == true),
            "MDSTRMPID" to UUID.randomUUID().toString(),
            "MDSTRMSID" to (c.query["sid"] ?: UUID.randomUUID().toString()),
            "MDSTRMUID" to UUID.nameUUIDFromBytes("${c.exchange.remoteAddress.address}|${c.header("User-Agent")}".toByteArray()).toString(),
            "prev" to prev, "next" to next,
            "subtitles" to m.subtitles.orEmpty().map {
                mapOf("_id" to "$id-${it.language}", "file" to "$b/subtitles/$id/${it.language}.vtt",
                    "language" to it.language, "language_name" to it.name, "speech_to_text" to false)
            },
            "preview" to if (m.preview == true) mapOf("jpg" to "$b/preview/$id.jpg", "vtt" to "$b/preview/$id.vtt") else null,
            "ads" to adTag?.let { mapOf("map" to "$b/ads/$it.xml", "skipAtMessage" to "Skip in {time}") },
            "ad_insertion_google" to dai?.let {
                mapOf("enabled" to true, "asset_key" to it.assetKey, "asset_key_dash" to it.assetKeyDash,
                    "source_id" to it.sourceId, "video_id" to it.videoId)
            },
            "itg" to mapOf("enabled" to (m.itg == true), "accountId" to account.id, "channel" to id),
            "dvr" to m.dvr?.let { mapOf("enabled" to true, "window" to it) },
            "player" to player(c, m, account),
        )
        if (season != null) {
            val (show, s) = season
            config += mapOf(
                "showTitle" to show.title, "season" to s.id,
                "show_info" to mapOf("showId" to mapOf("_id" to show.id, "title" to show.title),
                    "seasonId" to mapOf("_id" to s.id, "title" to s.title), "episodeId" to mapOf("_id" to id, "title" to m.title)),
            )
        }
        return json(config)
    }

    /** The player object (model/config/Player.kt): only the fields the SDK reads, and tracking whole. */
    private fun player(c: Call, m: Catalogue.Media, account: Catalogue.Account): Map<String, Any?> {
        val reels = m.reels
        return mapOf(
            "_id" to (c.query["player"] ?: account.playerId), "id" to (c.query["player"] ?: account.playerId),
            "name" to "${account.name} player", "account" to account.id, "type" to if (m.audio == true) "audio" else "video",
            "base_color" to (account.baseColor ?: "#ffffff"), "show_title" to (m.showTitle == true),
            "subtitles" to !m.subtitles.isNullOrEmpty(), "adblock_detector" to (m.adblockDetector == true),
            "autoplay" to true, "mute_ads" to false, "volume" to 100,
            "logo" to mapOf("enabled" to (m.logo == true), "isSVG" to false, "position" to (account.logoPosition ?: "top-right"),
                "url" to "${c.base}/images/${account.id}/logo.png"),
            "tracking" to mapOf(
                "comscore" to mapOf("enabled" to (m.comscore == true && account.comscorePublisher != null),
                    "base_measurement_url" to account.comscorePublisher?.let { "https://sb.scorecardresearch.example/p?c1=2&c2=$it" }),
                "ga" to mapOf("enabled" to false, "tracking_id" to ""),
                "moat" to mapOf("enabled" to false, "account_code" to ""),
                "mux" to mapOf("enabled" to false, "account_code" to ""),
                "konodrac" to mapOf("enabled" to (m.konodrac == true && account.konodracDataset != null), "dataset_id" to account.konodracDataset),
            ),
            "reels" to reels?.let {
                mapOf("preload" to it.preload, "keepInMemory" to it.keepInMemory,
                    "ads" to it.adTag?.let { tag ->
                        mapOf("url" to "${c.base}/ads/$tag.xml", "interval" to it.adInterval,
                            "showTitle" to it.adShowTitle, "showDescription" to it.adShowDescription)
                    })
            },
        )
    }

    /** Other video media of the same account, at most `display` of them. */
    private fun relatedReels(c: Call, id: String): Reply {
        val m = media(id) ?: return unknownMedia(id)
        val display = c.query["display"]?.toIntOrNull() ?: 10
        val related = catalogue.media.filter { it.account == m.account && it.type == "video" && it.id != id }.take(display)
        return json(mapOf("title" to "Related", "display" to display, "medias" to related.map {
            mapOf("_id" to it.id, "id" to it.id, "title" to it.title, "thumbnail" to "${c.base}/images/${it.id}/thumb.jpg",
                "url" to "${c.base}/video/${it.id}.json", "reloadParent" to false)
        }))
    }

    // Now playing of a live audio

    private fun currentSong(id: String): Reply {
        val m = media(id) ?: return unknownMedia(id)
        val (index, song) = catalogue.songAt(m, System.currentTimeMillis() / 1000)
            ?: return fail(404, "Media '$id' has no song schedule")
        return json(mapOf("song_code" to song.song, "artist_code" to song.artist, "image_src" to "nowplaying/$id/$index.jpg"))
    }

    private fun songPicture(id: String, index: Int): Reply {
        val song = media(id)?.schedule?.getOrNull(index) ?: return fail(404, "Media '$id' has no song $index")
        return Reply(200, "image/jpeg", image(200, 200, colourOf(song.song), "jpg"))
    }

    // Google DAI

    /** A new stream of the media whose asset key (live) or source and video ids (VOD) the path names. */
    private fun daiStream(c: Call, format: String, assetKey: String?, vod: Pair<String, String>?): Reply {
        val m = catalogue.media.find { m ->
            val d = m.dai ?: return@find false
            if (assetKey != null) assetKey == (if (format == "dash") d.assetKeyDash else d.assetKey)
            else d.sourceId == vod?.first && d.videoId == vod?.second
        } ?: return fail(404, "No DAI stream for ${assetKey ?: "${vod?.first}/${vod?.second}"} ($format)")
        val streamId = UUID.randomUUID().toString().replace("-", "")
        streams[streamId] = m
        val path = if (assetKey != null) "linear/v1/$format/event/$assetKey" else "ondemand/$format/content/${vod!!.first}/vid/${vod.second}"
        val manifest = "https://dai.google.com/$path/stream/$streamId/" + if (format == "dash") "manifest.mpd" else "master.m3u8"
        return json(mapOf(
            "stream_id" to streamId, "stream_manifest" to manifest,
            "hls_master_playlist" to manifest.takeIf { format == "hls" },
            "metadata_url" to "https://dai.google.com/linear/v1/pa/event/$assetKey/stream/$streamId/metadata",
            "media_verification_url" to "https://dai.google.com/$path/stream/$streamId/media/",
            "session_update_url" to "https://dai.google.com/$path/stream/$streamId/session",
            "polling_frequency" to 10,
        ))
    }

    private fun daiManifest(c: Call, mediaId: String, streamId: String, file: String): Reply {
        val m = streams[streamId] ?: return fail(404, "Unknown DAI stream $streamId")
        if (mediaId.isNotEmpty() && mediaId != m.id) return fail(404, "DAI stream $streamId is not of media $mediaId")
        val segmentUrl = "${c.base}/media/${m.id}.mp4"
        return if (file == "manifest.mpd") text(dashManifest(m, segmentUrl), "application/dash+xml")
        else text(hlsPlaylist(m, segmentUrl), "application/vnd.apple.mpegurl")
    }

    /** The ads of the stream: one tag per ad tag of the media (`google_<tag>`), and each ad's clickthrough. */
    private fun daiMetadata(c: Call, assetKey: String, streamId: String): Reply {
        val m = streams[streamId] ?: return fail(404, "Unknown DAI stream $streamId")
        // The SDK names the HLS key here even for a DASH stream, and "null" for a VOD one.
        if (assetKey !in listOf("null", m.dai?.assetKey, m.dai?.assetKeyDash)) return fail(404, "DAI stream $streamId is not of asset $assetKey")
        val ads = m.ads.orEmpty().mapNotNull { catalogue.ad(it) }
        var position = 0.0
        return json(mapOf(
            "tags" to ads.associate { "google_${it.id}" to mapOf("ad" to "$streamId-${it.id}", "ad_break_id" to "$streamId-break", "type" to "start") },
            "ads" to ads.associate { ad ->
                ("$streamId-${ad.id}" to mapOf("ad_break_id" to "$streamId-break", "position" to ads.indexOf(ad) + 1, "start" to position,
                    "duration" to ad.seconds, "title" to ad.title, "clickthrough_url" to ad.clickthrough)).also { position += ad.seconds }
            },
            "ad_breaks" to mapOf("$streamId-break" to mapOf("type" to "mid", "duration" to ads.sumOf { it.seconds }, "ads" to ads.size)),
        ))
    }

    // Analytics intakes

    private fun intake(c: Call): Reply {
        val data = runCatching { JsonParser.parseString(c.body).asJsonObject.get("data") as JsonArray }.getOrNull()
            ?: return fail(400, "Expected {\"data\":[events]}")
        events.addAll(data)
        return json(mapOf("status" to "OK", "received" to data.size()))
    }

    private fun konodrac(c: Call): Reply {
        if (c.query.isEmpty()) return json(mapOf("count" to konodracEvents.size, "events" to konodracEvents))
        konodracEvents += c.query
        return Reply(204, "text/plain", ByteArray(0))
    }

    // Android Auto: OTT app, its release config and GraphQL

    private fun ottApp(c: Call): Reply {
        val appId = c.query["appId"] ?: return json(mapOf("status" to "ERROR", "data" to "", "message" to "appId is missing"), 400)
        val account = catalogue.accounts.find { it.appId == appId }
            ?: return json(mapOf("status" to "ERROR", "data" to "", "message" to "No app '$appId'"), 404)
        return json(mapOf("status" to "OK", "data" to "${c.base}/apps/${account.id}"))
    }

    private fun release(c: Call, accountId: String): Reply {
        val account = catalogue.accounts.find { it.id == accountId } ?: return fail(404, "No app of account '$accountId'")
        return json(mapOf("config" to mapOf(
            "graph" to mapOf("url" to "${c.base}/graphql", "headers" to mapOf("x-client-id" to account.clientId)),
            "androidAuto" to account.tabs.orEmpty().map { mapOf("id" to it.id, "title" to it.title, "image" to it.image) },
        )))
    }

    private fun gqlError(status: Int, message: String) = json(mapOf("errors" to listOf(mapOf("message" to message))), status)

    /**
     * The four queries the Android Auto service sends, told apart by their root field. Arguments are
     * read from the query text: inline values, or variables (falling back to their declared defaults).
     */
    private fun graphql(c: Call): Reply {
        val account = catalogue.accounts.find { it.clientId == c.header("x-client-id") }
            ?: return gqlError(401, "Unknown x-client-id '${c.header("x-client-id")}'")
        val request = runCatching { JsonParser.parseString(c.body).asJsonObject }.getOrNull()
            ?: return gqlError(400, "The body is no GraphQL request")
        val query = request.get("query")?.takeIf { it.isJsonPrimitive }?.asString ?: return gqlError(400, "No query")
        val variables = request.get("variables")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        // Unlike a GraphQL server, which parses the whole document, this finds the first of the
        // four root fields with a regular expression over the query text. A query that aliases
        // that field gets "Unsupported query". So does one where another field comes first inside
        // the braces. Any root fields after the first are not answered.
        val root = Regex("""\{\s*(getLives|getShows|getSeasons|getEpisodesPaginated)\b""").find(query)?.groupValues?.get(1)
            ?: return gqlError(400, "Unsupported query")
        val args = query.substringAfter(root)
        fun arg(name: String): String? {
            // Arguments are found by name in the text after the root field, not by the GraphQL
            // grammar. Only a variable, an integer or a string without quotes inside it matches.
            // The first match wins, so an argument the root field lacks may be taken from a nested
            // field that has one of that name.
            val raw = Regex("""(?<![\w$])$name\s*:\s*(\$\w+|-?\d+|"[^"]*")""").find(args)?.groupValues?.get(1) ?: return null
            val value = if (!raw.startsWith("$")) raw else variables.get(raw.drop(1))?.takeIf { it.isJsonPrimitive }?.asString
                ?: Regex("""\$${raw.drop(1)}\s*:\s*[\w!\[\]]+\s*=\s*(-?\d+|"[^"]*")""").find(query)?.groupValues?.get(1) ?: return null
            return value.removeSurrounding("\"")
        }
        fun <T> page(items: List<T>): List<T> {
            val limit = arg("limit")?.toIntOrNull()?.coerceAtLeast(1) ?: return items
            return items.drop(((arg("page")?.toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * limit).take(limit)
        }
        val base = c.base
        // Each branch replies with the same fields whatever the query selects, where a GraphQL
        // server returns only the fields the selection set names.
        val data: Any = when (root) {
            "getLives" -> page(catalogue.media.filter { it.account == account.id && it.type == "live-stream" }).map {
                mapOf("_id" to it.id, "name" to it.title, "slug" to slug(it.title), "thumbnail" to "$base/images/${it.id}/thumb.jpg")
            }
            "getShows" -> {
                val types = Regex(""""type"\s*is:\s*"="\s*value:\s*"([^"]*)"""").findAll(args).map { it.groupValues[1] }.toSet()
                catalogue.showsOf(account).filter { types.isEmpty() || it.type in types }.map {
                    mapOf("_id" to it.id, "title" to it.title, "slug" to slug(it.title), "type" to it.type,
                        "details" to mapOf("images" to mapOf("square" to "$base/images/${it.id}/square.jpg")))
                }
            }
            "getSeasons" -> {
                val showId = arg("show") ?: return gqlError(400, "getSeasons needs a show")
                val show = catalogue.showsOf(account).find { it.id == showId } ?: return gqlError(404, "No show '$showId'")
                show.seasons.map {
                    mapOf("_id" to it.id, "title" to it.title, "description" to it.description, "order" to it.order,
                        "pictures" to mapOf("square" to "$base/images/${it.id}/square.jpg"), "count_episodes" to it.episodes.size)
                }
            }
            else -> {
                val seasonId = arg("season") ?: return gqlError(400, "getEpisodesPaginated needs a season")
                val season = catalogue.showsOf(account).flatMap { it.seasons }.find { it.id == seasonId }
                    ?: return gqlError(404, "No season '$seasonId'")
                val episodes = season.episodes.mapIndexed { i, id -> i + 1 to media(id)!! }
                val limit = arg("limit")?.toIntOrNull()?.coerceAtLeast(1) ?: episodes.size.coerceAtLeast(1)
                mapOf("total" to episodes.size, "pages" to (episodes.size + limit - 1) / limit, "data" to page(episodes).map { (order, e) ->
                    mapOf("_id" to e.id, "title" to e.title, "order" to order, "images" to listOf("$base/images/${e.id}/poster.jpg"),
                        "first_emision" to e.created,
                        "content" to mapOf("_id" to e.id, "title" to e.title, "duration" to Math.round(e.seconds),
                            "keep_watching" to mapOf("time" to 0, "progress" to 0)))
                })
            }
        }
        return json(mapOf("data" to mapOf(root to data)))
    }

    private fun slug(title: String) = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    // Generated files

    private fun subtitles(id: String, language: String): Reply {
        val m = media(id) ?: return unknownMedia(id)
        val lang = m.subtitles?.find { it.language == language } ?: return fail(404, "Media '$id' has no '$language' subtitles")
        return text(subtitlesVtt(m, lang), "text/vtt")
    }

    private fun preview(c: Call, id: String, ext: String): Reply {
        val m = media(id)?.takeIf { it.preview == true } ?: return fail(404, "Media '$id' has no preview")
        return if (ext == "jpg") Reply(200, "image/jpeg", image(16 * PREVIEW_GRID, 9 * PREVIEW_GRID, colourOf(id), "jpg", PREVIEW_GRID))
        else text(previewVtt(m, "${c.base}/preview/$id.jpg", 16, 9, PREVIEW_GRID), "text/vtt")
    }

    /** Posters, thumbnails and square pictures of media, shows and seasons; logos of accounts. */
    private fun picture(id: String, kind: String, ext: String): Reply {
        val known = media(id) != null || catalogue.shows.orEmpty().any { s -> s.id == id || s.seasons.any { it.id == id } } ||
            catalogue.accounts.any { it.id == id }
        if (!known) return fail(404, "Nothing is called '$id'")
        val (w, h) = when (kind) { "poster" -> 320 to 180; "thumb" -> 160 to 90; "logo" -> 64 to 64; else -> 128 to 128 }
        return Reply(200, if (ext == "png") "image/png" else "image/jpeg", image(w, h, colourOf(id), ext))
    }

    private companion object {
        /** The SDK's ThumbnailPreviewLoader cuts the preview sprite into 10 x 10 tiles. */
        const val PREVIEW_GRID = 10
    }
}
