/*
 * Wraps a DefaultMediaSourceFactory so that each playback item is rewritten before its source is
 * built. The item's URL is replaced by Util.finalPlayableVideoUrl, and when the incoming URI holds
 * a stream ID, that ID is set as a query parameter. Missing DRM or MIME settings are filled in
 * from supplier lambdas. The rewritten item is cached, so later createMediaSource calls reuse it
 * whatever item they pass, until clearMediaItemCache runs. Subtitle parsing uses
 * CustomSubtitleParserFactory, while DRM, error policy and supported types are passed through to
 * the wrapped factory.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.subtitle.CustomSubtitleParserFactory
import am.mediastre.mediastreamplatformsdkandroid.utils.Util

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.ExtractorsFactory

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * adInsertionGoogleStreamIdKey names the query parameter that carries the stream ID; the two
 * suppliers are consulted only when the incoming item has no DRM configuration or MIME type of its
 * own.
 */
class CustomMediaSourceFactory(
    private val context: Context,
    private val dataSourceFactory: DataSource.Factory? = null,
    private val adInsertionGoogleStreamIdKey:String = "adInsertionGoogleStreamId",
    extractorsFactory: ExtractorsFactory? = null,
    private val drmConfigurationSupplier: () -> MediaItem.DrmConfiguration? = { null },
    private val mimeTypeSupplier: () -> String? = { null }
) : MediaSource.Factory {

    var TAGDEBUG = "MP-Debug"

    // Both branches build the same delegate, using the given data source factory or a
    // DefaultDataSource.Factory for the context; they differ only in whether a custom extractors
    // factory is passed.
    private val defaultFactory: MediaSource.Factory = run {if (extractorsFactory != null) {
            DefaultMediaSourceFactory(dataSourceFactory ?: DefaultDataSource.Factory(context),
                extractorsFactory)
                .setSubtitleParserFactory(CustomSubtitleParserFactory())
        } else {
            DefaultMediaSourceFactory(dataSourceFactory ?: DefaultDataSource.Factory(context)).apply {
                setSubtitleParserFactory(CustomSubtitleParserFactory())
            }
        }
    }

    // Set together in createMediaSource and reset together in clearMediaItemCache.
    private var isMediaItemCached = false
    private var cachedProcessedMediaItem: MediaItem? = null

    @UnstableApi
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // Once an item has been processed, it is reused for every later request
        if (isMediaItemCached && cachedProcessedMediaItem != null) {
            return defaultFactory.createMediaSource(cachedProcessedMediaItem!!)
        }

        // An item without local configuration yields an empty string, which matches no pattern, so
        // no stream ID is added.
        val incomingUriStr = mediaItem.localConfiguration?.uri?.toString().orEmpty()
        val streamIdForDai = extractGoogleDaiStreamIdFromUri(incomingUriStr)

        // When no stream ID is found, updateQueryParam returns Util.finalPlayableVideoUrl
        // unchanged.
        val finalPlayableVideoUrl = updateQueryParam(Util.finalPlayableVideoUrl, adInsertionGoogleStreamIdKey, streamIdForDai)

        Log.w(TAGDEBUG, "FinalDAIUrl: "+finalPlayableVideoUrl)

        val builder = mediaItem.buildUpon().setUri(finalPlayableVideoUrl)

        val incomingDrm = mediaItem.localConfiguration?.drmConfiguration
        // Settings on the item itself win over the supplier; if both are null, the builder is left
        // untouched.
        val drmToApply = incomingDrm ?: drmConfigurationSupplier()
        if (drmToApply != null) {
            builder.setDrmConfiguration(drmToApply)
        }

        val incomingMime = mediaItem.localConfiguration?.mimeType
        val mimeToApply = incomingMime ?: mimeTypeSupplier()
        if (mimeToApply != null) {
            builder.setMimeType(mimeToApply)
        }

        val modifiedMediaItem = builder.build()
        cachedProcessedMediaItem = modifiedMediaItem
        isMediaItemCached = true

        return defaultFactory.createMediaSource(modifiedMediaItem)
    }

    // Returns the first non-blank segment between "stream/" and master.m3u8, manifest.mpd or
    // master.mpd, matched case-insensitively; for example, ".../stream/abc123/master.m3u8" gives
    // "abc123".
    private fun extractGoogleDaiStreamIdFromUri(uriString: String): String? {
        val patterns = listOf(
            Regex("""stream/([^/]+)/master\.m3u8""", RegexOption.IGNORE_CASE),
            Regex("""stream/([^/]+)/manifest\.mpd""", RegexOption.IGNORE_CASE),
            Regex("""stream/([^/]+)/master\.mpd""", RegexOption.IGNORE_CASE)
        )
        for (pattern in patterns) {
            val id = pattern.find(uriString)?.groupValues?.getOrNull(1)
            if (!id.isNullOrBlank()) return id
        }
        return null
    }

    // Rebuilds the query without any existing values for key, then appends key=value once at the
    // end; for example, "?a=1&key=old&b=2" becomes "?a=1&b=2&key=new". A blank url, key or value
    // returns url as given.
    fun updateQueryParam(url: String?, key: String?, value: String?): String? {
        if (url.isNullOrBlank() || key.isNullOrBlank() || value.isNullOrBlank()) return url
        val uri = Uri.parse(url)
        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames.forEach { name ->
            if (name != key) {
                uri.getQueryParameters(name).forEach { v ->
                    builder.appendQueryParameter(name, v)
                }
            }
        }
        builder.appendQueryParameter(key, value)
        return builder.build().toString()
    }

    // Returns this rather than the delegate, so chained calls stay on the wrapper and its URL
    // rewriting.
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        defaultFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        defaultFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    override fun getSupportedTypes(): IntArray {
        return defaultFactory.supportedTypes
    }

    private fun appendQueryParameter(uri: Uri, key: String, value: String): Uri {
        return uri.buildUpon()
            .appendQueryParameter(key, value)
            .build()
    }

    // Makes the next createMediaSource call process its item afresh.
    fun clearMediaItemCache() {
        isMediaItemCached = false
        cachedProcessedMediaItem = null
    }
}
