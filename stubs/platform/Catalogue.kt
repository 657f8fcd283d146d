package platformstub

import com.google.gson.Gson
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.sin

/**
 * What the stand-in serves, read from catalogue.json. Gson fills the classes without running their
 * constructors, so every key that may be left out is nullable, and load() checks the required ones.
 */
class Catalogue(
    val accounts: List<Account>,
    val adTags: List<AdTag>?,
    val media: List<Media>,
    val shows: List<Show>?,
) {
    class Account(
        val id: String, val name: String, val appId: String, val clientId: String, val playerId: String,
        val baseColor: String?, val logoPosition: String?, val konodracDataset: String?, val comscorePublisher: String?,
        val tabs: List<Tab>?,
    )

    /** An Android Auto tab: id is tab_live or tab_podcast, image the key of an SDK drawable. */
    class Tab(val id: String, val title: String, val image: String?)

    class AdTag(val id: String, val title: String, val seconds: Double, val clickthrough: String)

    /**
     * One media of type video, live-stream or episode, [seconds] long. [ads] are ad tag ids (the
     * first one is the client-side ad of the config; with [dai] all of them are the stitched ads).
     */
    class Media(
        val id: String, val type: String, val account: String, val title: String,
        val description: String?, val tags: List<String>?, val created: String?,
        val seconds: Double, val tone: Int?, val audio: Boolean?,
        val next: String?, val prev: String?, val subtitles: List<Language>?, val preview: Boolean?,
        val ads: List<String>?, val dai: Dai?, val schedule: List<Song>?, val reels: Reels?,
        val showTitle: Boolean?, val logo: Boolean?, val konodrac: Boolean?, val comscore: Boolean?,
        val adblockDetector: Boolean?, val dvr: Int?, val itg: Boolean?,
    )

    class Language(val language: String, val name: String)
    class Dai(val assetKey: String?, val assetKeyDash: String?, val sourceId: String?, val videoId: String?)
    class Song(val song: String, val artist: String, val seconds: Int)
    class Reels(
        val preload: Int?, val keepInMemory: Int?, val adTag: String?, val adInterval: Int?,
        val adShowTitle: Boolean?, val adShowDescription: Boolean?,
    )

    class Show(val id: String, val title: String, val type: String, val account: String, val seasons: List<Season>)
    class Season(val id: String, val title: String, val description: String?, val order: Int, val episodes: List<String>)

    // Gson skips initialisers too, so look-ups search the (small) lists rather than keep maps.
    fun media(id: String): Media? = media.find { it.id == id }
    fun ad(id: String): AdTag? = adTags.orEmpty().find { it.id == id }
    fun account(id: String): Account = accounts.first { it.id == id }
    fun showsOf(account: Account) = shows.orEmpty().filter { it.account == account.id }

    /** The show and season an episode belongs to, or null for a media outside every season. */
    fun seasonOf(id: String): Pair<Show, Season>? = shows.orEmpty().firstNotNullOfOrNull { show ->
        show.seasons.find { id in it.episodes }?.let { show to it }
    }

    /**
     * Previous and next media: the catalogue's, or for an episode its neighbours in the show (seasons
     * by order, then the season's episode order).
     */
    fun neighbours(m: Media): Pair<String?, String?> {
        val show = seasonOf(m.id)?.first ?: return m.prev to m.next
        val order = show.seasons.sortedBy { it.order }.flatMap { it.episodes }
        val i = order.indexOf(m.id)
        return (m.prev ?: order.getOrNull(i - 1)) to (m.next ?: order.getOrNull(i + 1))
    }

    /** The schedule entry of a live audio playing [atSecond] (epoch seconds), and its index: the schedule cycles. */
    fun songAt(m: Media, atSecond: Long): Pair<Int, Song>? {
        val songs = m.schedule?.takeIf { it.isNotEmpty() } ?: return null
        var t = Math.floorMod(atSecond, songs.sumOf { it.seconds.toLong() })
        songs.forEachIndexed { i, song -> if (t < song.seconds) return i to song else t -= song.seconds }
        return null
    }

    companion object {
        fun load(file: File): Catalogue {
            val c = Gson().fromJson(file.readText(), Catalogue::class.java)
            fun need(what: String, vararg values: Any?) = require(values.none { it == null }) { "$file: $what lacks a required key" }
            need("catalogue", c.accounts, c.media)
            c.accounts.forEach { need("account ${it.id}", it.id, it.name, it.appId, it.clientId, it.playerId) }
            c.adTags.orEmpty().forEach { need("ad tag ${it.id}", it.id, it.title, it.clickthrough); require(it.seconds > 0) { "ad tag ${it.id}: seconds must be positive" } }
            c.media.forEach { m ->
                need("media ${m.id}", m.id, m.type, m.account, m.title)
                require(m.seconds > 0) { "media ${m.id}: seconds must be positive" }
                require(m.type in listOf("video", "live-stream", "episode")) { "media ${m.id}: unknown type ${m.type}" }
                require(c.accounts.any { it.id == m.account }) { "media ${m.id}: unknown account ${m.account}" }
                listOfNotNull(m.next, m.prev).forEach { require(c.media(it) != null) { "media ${m.id}: unknown media $it" } }
                (m.ads.orEmpty() + listOfNotNull(m.reels?.adTag)).forEach { require(c.ad(it) != null) { "media ${m.id}: unknown ad tag $it" } }
            }
            c.shows.orEmpty().forEach { show ->
                need("show ${show.id}", show.id, show.title, show.type, show.account, show.seasons)
                show.seasons.flatMap { it.episodes }.forEach { require(c.media(it)?.type == "episode") { "show ${show.id}: $it is no episode" } }
            }
            return c
        }
    }
}

/** A short 16-bit PCM mono WAV: a quiet sine of [tone] Hz, or silence when it is 0 or null. */
fun wav(seconds: Double, tone: Int?, rate: Int = 8000): ByteArray {
    val samples = (seconds * rate).toInt()
    val out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    for (i in 0 until samples) {
        out.putShort(if (tone == null || tone <= 0) 0 else (sin(2 * PI * tone * i / rate) * 3000).toInt().toShort())
    }
    return out.array()
}

/**
 * The same samples as [wav] in a fragmented MP4 of one QuickTime 'sowt' (16-bit PCM) track, in
 * tenth-of-a-second samples: HLS and DASH segments can't be WAV, and raw PCM needs no decoder.
 */
fun fmp4(seconds: Double, tone: Int?, rate: Int = 8000): ByteArray {
    val pcm = wav(seconds, tone, rate).let { it.copyOfRange(44, it.size) }
    val frames = pcm.size / 2
    val samples = (0 until frames step rate / 10).map { minOf(rate / 10, frames - it) }
    fun int(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
    fun short(vararg v: Int) = ByteBuffer.allocate(2 * v.size).apply { v.forEach { putShort(it.toShort()) } }.array()
    fun box(type: String, vararg parts: ByteArray): ByteArray {
        val size = 8 + parts.sumOf { it.size }
        return ByteBuffer.allocate(size).putInt(size).put(type.toByteArray()).apply { parts.forEach { put(it) } }.array()
    }
    fun full(type: String, version: Int, flags: Int, vararg parts: ByteArray) = box(type, int(version shl 24 or flags), *parts)
    val matrix = int(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    val sowt = box("sowt", ByteArray(6), short(1), ByteArray(8), short(1, 16, 0, 0), int(rate shl 16))
    val stbl = box("stbl", full("stsd", 0, 0, int(1), sowt), full("stts", 0, 0, int(0)), full("stsc", 0, 0, int(0)),
        full("stsz", 0, 0, int(0, 0)), full("stco", 0, 0, int(0)))
    val minf = box("minf", full("smhd", 0, 0, int(0)), box("dinf", full("dref", 0, 0, int(1), full("url ", 0, 1))), stbl)
    val mdia = box("mdia", full("mdhd", 0, 0, int(0, 0, rate, 0), short(0x55c4, 0)),
        full("hdlr", 0, 0, int(0), "soun".toByteArray(), ByteArray(12), "SoundHandler\u0000".toByteArray()), minf)
    val trak = box("trak", full("tkhd", 0, 3, int(0, 0, 1, 0, 0, 0, 0), short(0, 0, 0x100, 0), matrix, int(0, 0)), mdia)
    val moov = box("moov", full("mvhd", 0, 0, int(0, 0, 1000, 0, 0x10000), short(0x100, 0), ByteArray(8), matrix, ByteArray(24), int(2)),
        trak, box("mvex", full("trex", 0, 0, int(1, 1, 0, 0, 0))))
    // trun: data offset, then each sample's duration (frames) and size (bytes); the base is the moof.
    fun moof(dataOffset: Int) = box("moof", full("mfhd", 0, 0, int(1)), box("traf", full("tfhd", 0, 0x020000, int(1)),
        full("tfdt", 1, 0, ByteArray(8)),
        full("trun", 0, 0x301, int(samples.size, dataOffset), int(*samples.flatMap { listOf(it, it * 2) }.toIntArray()))))
    return box("ftyp", "iso6".toByteArray(), int(0), "iso6mp41".toByteArray()) + moov + moof(moof(0).size + 8) + box("mdat", pcm)
}

/** A colour of its own for each key (a media, show, season, account or song id). */
fun colourOf(key: String): Color = Color.getHSBColor((key.hashCode() and 0xffff) / 65536f, 0.6f, 0.85f)

/**
 * A [width] x [height] image in [format] (png or jpg) of [colour]; with [grid] > 1 it is a sprite of
 * grid x grid tiles, each a shade of it, as the SDK's trick-play preview expects.
 */
fun image(width: Int, height: Int, colour: Color, format: String, grid: Int = 1): ByteArray {
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) for (x in 0 until width) {
        val tile = (y * grid / height) * grid + x * grid / width
        val shade = 1f - 0.5f * tile / (grid * grid)
        img.setRGB(x, y, Color((colour.red * shade).toInt(), (colour.green * shade).toInt(), (colour.blue * shade).toInt()).rgb)
    }
    return ByteArrayOutputStream().also { ImageIO.write(img, if (format == "jpg") "jpeg" else format, it) }.toByteArray()
}

private fun vttTime(ms: Long) = String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)

/** Subtitles of a media: one cue a second naming the media, the second and the language. */
fun subtitlesVtt(m: Catalogue.Media, lang: Catalogue.Language): String = buildString {
    append("WEBVTT\n\n")
    val end = (m.seconds * 1000).toLong()
    for ((n, start) in (0 until end step 1000).withIndex()) {
        append("${n + 1}\n${vttTime(start)} --> ${vttTime(minOf(start + 1000, end))}\n${m.title} (${lang.name}) ${n + 1}s\n\n")
    }
}

/** The trick-play thumbnails: grid x grid cues over the media's length, each a tile of the sprite. */
fun previewVtt(m: Catalogue.Media, spriteUrl: String, tileW: Int, tileH: Int, grid: Int): String = buildString {
    append("WEBVTT\n\n")
    val step = m.seconds * 1000 / (grid * grid)
    for (i in 0 until grid * grid) {
        append("${vttTime((i * step).toLong())} --> ${vttTime(((i + 1) * step).toLong())}\n")
        append("$spriteUrl#xywh=${i % grid * tileW},${i / grid * tileH},$tileW,$tileH\n\n")
    }
}

private fun vastTime(seconds: Double) = ceil(seconds).toLong().let { String.format(Locale.ROOT, "%02d:%02d:%02d", it / 3600, it / 60 % 60, it % 60) }

/** A VAST 3 inline linear ad for [ad], whose media file is its WAV. */
fun vast(ad: Catalogue.AdTag, base: String): String = """
    |<?xml version="1.0" encoding="UTF-8"?>
    |<VAST version="3.0">
    |  <Ad id="${ad.id}">
    |    <InLine>
    |      <AdSystem>platform stand-in</AdSystem>
    |      <AdTitle>${ad.title}</AdTitle>
    |      <Impression><![CDATA[$base/ads/${ad.id}/impression]]></Impression>
    |      <Creatives>
    |        <Creative id="${ad.id}-creative">
    |          <Linear>
    |            <Duration>${vastTime(ad.seconds)}</Duration>
    |            <VideoClicks><ClickThrough><![CDATA[${ad.clickthrough}]]></ClickThrough></VideoClicks>
    |            <MediaFiles>
    |              <MediaFile delivery="progressive" type="audio/wav" width="320" height="180"><![CDATA[$base/ads/${ad.id}.wav]]></MediaFile>
    |            </MediaFiles>
    |          </Linear>
    |        </Creative>
    |      </Creatives>
    |    </InLine>
    |  </Ad>
    |</VAST>
    |""".trimMargin()

/** An HLS playlist of one segment: the media's samples as fragmented MP4 ([fmp4]). */
fun hlsPlaylist(m: Catalogue.Media, segmentUrl: String): String = """
    |#EXTM3U
    |#EXT-X-VERSION:3
    |#EXT-X-TARGETDURATION:${ceil(m.seconds).toInt()}
    |#EXT-X-MEDIA-SEQUENCE:0
    |#EXTINF:${String.format(Locale.ROOT, "%.3f", m.seconds)},${m.title}
    |$segmentUrl
    |#EXT-X-ENDLIST
    |""".trimMargin()

/** A static DASH manifest of one representation of one segment: the media's samples as fragmented MP4 ([fmp4]). */
fun dashManifest(m: Catalogue.Media, segmentUrl: String): String = """
    |<?xml version="1.0" encoding="UTF-8"?>
    |<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" minBufferTime="PT1S" mediaPresentationDuration="PT${m.seconds}S" profiles="urn:mpeg:dash:profile:isoff-live:2011">
    |  <Period><AdaptationSet mimeType="audio/mp4" lang="und">
    |    <Representation id="${m.id}" bandwidth="128000" audioSamplingRate="8000">
    |      <SegmentList timescale="1000" duration="${(m.seconds * 1000).toLong()}"><SegmentURL media="$segmentUrl"/></SegmentList>
    |    </Representation>
    |  </AdaptationSet></Period>
    |</MPD>
    |""".trimMargin()
