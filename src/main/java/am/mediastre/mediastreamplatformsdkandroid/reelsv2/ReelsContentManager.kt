/*
 * Loads reels for the feed in batches: fetchNextBatch takes queued related entries or calls the
 * related-reels endpoint, fetches each entry's media config in parallel on an IO coroutine scope,
 * and turns each into a ReelItem whose stream URL carries the query string from
 * buildReelsQueryString. Ad items are interleaved by interval, and the list is appended to the
 * media provider before the start position is reported on the main thread. Related responses and
 * configs sit in 50-entry LRU caches keyed by media ID, and a single isFetching flag allows one
 * batch at a time. release cancels the scope and empties the caches and the queue.
 */
package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.ReelsAdsConfigModel
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.RelatedItem
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.RelatedReelsResponse
import android.content.Context
import android.util.Log
import android.util.LruCache
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import java.io.IOException
import java.net.URLEncoder
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Identity parameters are added only when set; the msConfig values are URL-encoded as UTF-8 while
 * the config IDs are added as they are. For example, with only uid "u1", no msConfig and a
 * 1080x1920 screen the result is
 * "?uid=u1&proto=https&res=1080x1920&sdk=true&at=android-app&dnt=true".
 */
@OptIn(UnstableApi::class)
fun buildReelsQueryString(context: Context, config: ConfigMain, msConfig: MediastreamPlayerConfig?): String {
    val queryStringArray = arrayListOf<String>()

    val mdstrmuid: String? = config.MDSTRMUID
    if (mdstrmuid != null) {queryStringArray.add("uid=$mdstrmuid")}
    val mdstrmpid: String? = config.MDSTRMPID
    if (mdstrmpid != null) {queryStringArray.add("pid=$mdstrmpid")}
    val mdstrmsid: String? = config.MDSTRMSID
    if (mdstrmsid != null) {queryStringArray.add("sid=$mdstrmsid")}
    if (msConfig != null) {
        val appName: String? = msConfig.appName
        if (appName != null) {queryStringArray.add("an=${URLEncoder.encode(appName, "UTF-8")}")}
    }
    if (msConfig != null) {
        val appVersion: String? = msConfig.appVersion
        if (appVersion != null) {queryStringArray.add("av=${URLEncoder.encode(appVersion, "UTF-8")}")}
    }
    if (msConfig != null) {
        val customerID: String? = msConfig.customerID
        if (customerID != null) {queryStringArray.add("c=${URLEncoder.encode(customerID, "UTF-8")}")}
    }
    if (msConfig != null) {
        val profileID: String? = msConfig.profileID
        if (profileID != null) {queryStringArray.add("profile_id=${URLEncoder.encode(profileID, "UTF-8")}")}
    }
    if (msConfig != null) {
        val accessToken: String? = msConfig.accessToken
        if (accessToken != null) {queryStringArray.add("access_token=${URLEncoder.encode(accessToken, "UTF-8")}")}
    }
    if (msConfig != null) {
        val maxProfile: String? = msConfig.maxProfile
        if (maxProfile != null) {queryStringArray.add("max_profile=${URLEncoder.encode(maxProfile, "UTF-8")}")}
    }
    if (msConfig != null) {
        val distributorId: String? = msConfig.distributorId
        if (distributorId != null) {queryStringArray.add("ds=${URLEncoder.encode(distributorId, "UTF-8")}")}
    }

    // Resolution is width x height in pixels, taken from the given context's display metrics at
    // call time.
    val metrics = context.resources.displayMetrics
    val resolution = "${metrics.widthPixels}x${metrics.heightPixels}"
    // Falls back to https when msConfig is null or has no protocol.
    val protocol: String = msConfig?.protocol ?: "https"
    queryStringArray.add("proto=$protocol")
    queryStringArray.add("res=$resolution")
    queryStringArray.add("sdk=true")
    queryStringArray.add("at=android-app")
    queryStringArray.add("dnt=true")

    // The leading "?" is always present, because at least the five fixed parameters are always
    // added.
    return "?"+queryStringArray.joinToString(separator = "&")
}

/**
 * Content Manager for R2 Reels.
 * Loads related reels and their configs and appends them to the media provider.
 */
class ReelsContentManager(
    private val context: Context,
    private val playerId: String,
    private val baseUrl: String,
    private val mediaProvider: DynamicMediaProvider,
    private val adsConfig: ReelsAdsConfigModel? = null,
    private val msConfig: MediastreamPlayerConfig? = null,
    private val preloadDistance: Int = 2,
    private val enableConfigCache: Boolean = true
) {
    companion object {
        private const val TAG = "ReelsV2ContentManager"
        const val AUTO_SWIPE_ON_AD_COMPLETE = false
        /**
         * Lives in the companion, so it is shared by every manager instance and ad IDs keep
         * counting up across them.
         */
        @Volatile
        private var adCounter = 0
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later batches can still
     * be launched; the work runs on the IO dispatcher because it makes network calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Each cache holds at most 50 entries and evicts the least recently used one.
     */
    private val relatedCache = LruCache<String, RelatedReelsResponse>(50)
    private val configCache = LruCache<String, ConfigMain>(50)
    @Volatile
    private var isFetching = false
    /**
     * Holds related entries returned beyond the requested count; the next batch drains them before
     * calling the related API again.
     */
    private val pendingRelatedItems = ArrayDeque<RelatedItem>()

    /**
     * Created on first use, so a manager that never fetches builds no ApiService.
     */
    private val apiService by lazy { ApiService(baseUrl) }

    /**
     * Fetch next batch of items asynchronously.
     * @param lastItemId The current item ID to fetch related from
     * @param count Number of items to fetch
     * @param onComplete Callback(startPosition, count) - when items added to playlist
     */
    fun fetchNextBatch(
        lastItemId: String,
        count: Int = preloadDistance,
        onComplete: (startPosition: Int, count: Int) -> Unit = { _, _ -> }
    ) {
        // While a batch is running, a further call returns at once and its onComplete is never
        // invoked.
        if (isFetching) return

        // Set on the caller's thread before launch, so a second call that arrives before the
        // coroutine starts is also turned away.
        isFetching = true
        Log.w(TAG, "SYNCAPI: fetchNextBatch called | count=$count | preloadDistance=$preloadDistance | pendingQueueSize=${pendingRelatedItems.size}")

        scope.launch {
            try {
                // First drain any leftover pending items from previous batch
                val relatedItemsToFetch: List<RelatedItem>

                // When entries are queued, lastItemId is ignored and no related request is made.
                // With count 2 and 3 queued, 2 are taken and 1 stays.
                if (pendingRelatedItems.isNotEmpty()) {
                    val itemsToFetch = minOf(count, pendingRelatedItems.size)
                    relatedItemsToFetch = (0 until itemsToFetch).map { pendingRelatedItems.removeFirst() }
                    Log.w(TAG, "SYNCAPI: Using $itemsToFetch pending items, ${pendingRelatedItems.size} remaining in queue")
                } else {
                    // Fetch new related items from API
                    val related = getRelatedItems(lastItemId)
                    // If the API returns 4 medias and count is 2, the first 2 are loaded now and
                    // the other 2 are queued.
                    relatedItemsToFetch = related.medias.take(count)
                    // Keep remaining items for next batch (don't discard them!)
                    val pendingItems = related.medias.drop(count)
                    pendingRelatedItems.addAll(pendingItems)
                    Log.w(TAG, "SYNCAPI: Related API returned ${related.medias.size} items, fetching configs for ${relatedItemsToFetch.size}, storing ${pendingItems.size} as pending")
                }

                // Fetch configs in parallel
                Log.w(TAG, "SYNCAPI: Fetching configs for ${relatedItemsToFetch.size} items: ${relatedItemsToFetch.map { it.id }}")
                // Each config request runs as its own async child, and the list keeps the related
                // order. fetchReelItem yields null on errors or an empty source list, and
                // filterNotNull drops those, so a batch can be shorter than count.
                val items = relatedItemsToFetch.map { related ->
                    async { fetchReelItem(related) }
                }.awaitAll().filterNotNull()

                // Use current playlist size as counter offset for proper ad frequency
                val currentNonAdCount = mediaProvider.getNonAdItemCount()
                // Seeding the count with the non-ad items already in the playlist keeps the ad
                // spacing continuous across batches.
                val itemsWithAds = insertAdsIntoList(items, currentNonAdCount)

                // Add to playlist
                val (startPosition, itemCount) = if (itemsWithAds.isNotEmpty()) {
                    // The provider's result is destructured into the start position and the number
                    // of items added, and both are passed to onComplete.
                    mediaProvider.addItems(itemsWithAds)
                } else {
                    // Start -1 with count 0 means nothing was added, the same signal as the
                    // failure path.
                    Pair(-1, 0)
                }

                // onComplete always runs on the main thread, on success and on failure.
                withContext(Dispatchers.Main) {
                    onComplete(startPosition, itemCount)
                }

            } catch (e: Exception) {
                // Lands here on related API errors (a non-successful status or empty body throws
                // IOException) or any other exception in the batch; the caller gets (-1, 0).
                Log.e(TAG, "Failed to fetch batch", e)
                withContext(Dispatchers.Main) {
                    onComplete(-1, 0)
                }
            } finally {
                // Cleared even after a failure, so the next call can fetch again.
                isFetching = false
            }
        }
    }

    /**
     * Fetch related items from API
     */
    private suspend fun getRelatedItems(mediaId: String): RelatedReelsResponse {
        // A cached response is returned without a network call.
        relatedCache.get(mediaId)?.let { return it }

        // Use preloadDistance + 2 for display to fetch exact amount needed (plus small buffer)
        val displayCount = preloadDistance + 2

        // With the default preloadDistance of 2 this asks for 4 related items.
        val url = "$baseUrl/api/media/$mediaId/related/reels?player=$playerId&display=$displayCount&dnt=true"
        val response = apiService.getRelatedReels(url)

        // Only successful responses with a body reach the cache; anything else throws to
        // fetchNextBatch.
        if (!response.isSuccessful) {
            throw IOException("Related API failed: ${response.code()}")
        }

        val body = response.body() ?: throw IOException("Empty response")
        relatedCache.put(mediaId, body)
        return body
    }

    /**
     * Fetch config for a media item (internal API method)
     */
    internal suspend fun getConfig(mediaId: String): ConfigMain {
        // With caching off the cache is neither read nor written.
        if (enableConfigCache) {
            configCache.get(mediaId)?.let { return it }
        }

        val url = "$baseUrl/video/$mediaId.json?player=$playerId"
        val response = apiService.getMediaInfo(url, emptyMap())

        if (!response.isSuccessful) {
            throw IOException("Config API failed: ${response.code()}")
        }

        val body = response.body() ?: throw IOException("Empty response")
        if (enableConfigCache) {
            configCache.put(mediaId, body)
        }
        return body
    }

    /**
     * Create ReelItem from related and config (internal API method)
     */
    internal fun createReelItem(
        related: RelatedItem,
        config: ConfigMain
    ): ReelItem {
        // playlistVideoFormat wins whenever it is set, even if srcList has no such key; otherwise
        // the player's videoFormat is used only if srcList contains it; otherwise "hls".
        val videoFormat = when {
            // Use playlist if specified
            msConfig?.playlistVideoFormat != null -> msConfig.playlistVideoFormat.toString()
            // If not, then use the player initial video format if it exists
            config.srcList.containsKey(msConfig?.videoFormat.toString()) -> msConfig?.videoFormat.toString()
            // If not exists, then use the default HLS
            else -> "hls"
        }

        // If the chosen format has no source, the first entry of srcList is used, then an empty
        // string.
        val videoUrl = config.srcList[videoFormat]
            ?: config.srcList.values.firstOrNull()
            ?: ""

        // The query string is appended only to a non-empty URL, so an empty source stays empty in
        // both videoUrl and the MediaItem URI.
        val videoUrlWQuery = if (videoUrl.isNotEmpty()) {
            "$videoUrl${buildReelsQueryString(context, config, msConfig)}"
        } else {
            ""
        }

        // Title and poster from the config take precedence over those of the related entry.
        return ReelItem(
            id = related.id,
            title = config.title ?: related.title,
            thumbnail = config.poster ?: related.thumbnail,
            videoUrl = videoUrlWQuery,
            mediaItem = MediaItem.Builder().setUri(videoUrlWQuery).setMediaId(related.id).build(),
            description = config.description,
            date = config.date,
            tags = config.tags,
            config = config,
            msConfig = this@ReelsContentManager.msConfig
        )
    }

    /**
     * Insert ads into list based on interval.
     * @param currentMediaCount Number of non-ad items already in playlist (for counter continuity)
     */
    private fun insertAdsIntoList(items: List<ReelItem>, currentMediaCount: Int): List<ReelItem> {
        // Skip if no adsConfig or URL is empty
        if (adsConfig == null || adsConfig.url.isNullOrEmpty()) {
            return items
        }

        // A missing interval counts as 0, which turns ads off.
        val interval = adsConfig.interval ?: 0
        if (interval <= 0) return items

        val result = mutableListOf<ReelItem>()
        var videoCount = currentMediaCount
        items.forEach { item ->
            result.add(item)
            // With interval 3, a start count of 2 and items A, B, C, D the counts are 3, 4, 5, 6,
            // giving A, ad, B, C, D, ad.
            videoCount++  // Increment before checking (1-indexed: after 1st video, count=1)
            if (videoCount % interval == 0) {
                result.add(createAdReelItem())
            }
        }
        return result
    }

    private fun createAdReelItem(): ReelItem {
        // Combining the current time with the shared counter keeps ad IDs distinct.
        val timestamp = System.currentTimeMillis()
        adCounter++
        val adMediaId = "ad_${timestamp}_${adCounter}" // Generate unique media ID for ad

        // Ad tag URL from the ads config, used for the media URI and the AdsConfiguration
        val adTagUri = adsConfig?.url ?: ""

        // The ad tag URL is used as the media URI, the ads configuration ID and the ad tag;
        // insertAdsIntoList only gets here when that URL is non-empty.
        val mediaItem = MediaItem.Builder()
            .setUri(android.net.Uri.parse(adTagUri))
            .setMediaId(adMediaId)
            .setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(android.net.Uri.parse(adTagUri))
                    .setAdTagUri(android.net.Uri.parse(adTagUri))
                    .build()
            )
            .build()

        return ReelItem(
            id = adMediaId,
            title = "Advertisement",
            thumbnail = "",
            videoUrl = adTagUri,
            mediaItem = mediaItem,
            description = null,
            isAd = true,
            showAdTitle = adsConfig?.showTitle ?: false,
            showAdDescription= adsConfig?.showDescription ?: false
        )
    }

    /**
     * Release resources
     */
    fun release() {
        // Cancelling stops in-flight batches, and their onComplete may not be called.
        scope.cancel()
        relatedCache.evictAll()
        configCache.evictAll()
        pendingRelatedItems.clear()
    }
}
