package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig.VideoTypes
import am.mediastre.mediastreamplatformsdkandroid.auto.AudioItem
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import com.google.gson.Gson

/**
 * Suspends because the media info lookup runs through the current player.
 */
internal suspend fun resolveMediaItems(
    mediaItems: MutableList<MediaItem>,
    startIndex: Int,
    startPositionMs: Long,
    service: MediastreamPlayerServiceWithSync,
    callback: MediastreamPlayerServiceWithSyncCallback
): MediaSession.MediaItemsWithStartPosition {
    // Nothing to resolve; the callback is not wrapped in this case.
    if (mediaItems.isEmpty()) {
        return MediaSession.MediaItemsWithStartPosition(emptyList(), startIndex, startPositionMs)
    }

    // Wrap the original callback so the service sees player events; of them only
    // nextEpisodeIncoming is still forwarded to the app's callback. It is wrapped once, so a later
    // pick registers the same wrapper and each event comes once.
    if (MediastreamPlayerServiceWithSync.msPlayerCallback !is SyncPlayerCallback) {
        MediastreamPlayerServiceWithSync.msPlayerCallback = SyncPlayerCallback(
            service,
            MediastreamPlayerServiceWithSync.msPlayerCallback
        )
    }


    // 1) Recover the AudioItem packed into the first MediaItem's extras.
    val audioItemJson = mediaItems.first().requestMetadata?.extras?.getString(service.mediaItem)
        ?: mediaItems.first().mediaMetadata.extras?.getString(service.mediaItem)

    // A missing extras string or malformed JSON yields null here, and the items are then returned
    // unchanged.
    val audioItem = try {
        Gson().fromJson(audioItemJson, AudioItem::class.java)
    } catch (e: Exception) {
        Log.e(service.TAG, "Failed to parse audio item", e); null
    } ?: return MediaSession.MediaItemsWithStartPosition(
        mediaItems,
        startIndex,
        startPositionMs
    )

    // Items not coming from Android Auto: return as-is.
    if (!audioItem.isFromAndroidAuto) {
        return MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs)
    }

    // 2) Build a MediastreamPlayerConfig using the Android Auto
    //    environment and player type.
    val mediaStreamPlayerConfig = MediastreamPlayerConfig().apply {
        type = VideoTypes.fromKey(audioItem.mediaType)
        // Environment and player type are read from fresh default configs, not from the audio
        // item.
        environment = MediastreamPlayerConfig().androidAutoPlaybackEnvironment
        id = audioItem.mediaId
        playerType = MediastreamPlayerConfig().androidAutoPlayerType
        // Only episodes enable autoplay of the next item.
        if(type ==  VideoTypes.EPISODE){
            loadNextAutomatically =  true
        }
    }

    // These service-wide fields are overwritten on every Android Auto resolve, so the latest
    // request wins.
    MediastreamPlayerServiceWithSync.msConfig = mediaStreamPlayerConfig
    MediastreamPlayerServiceWithSync.msMiniPlayerConfig = MediastreamMiniPlayerConfig()

    // The player follows this config too, so the now-playing updates and the next episode go by
    // the picked item.
    MediastreamPlayerServiceWithSync.msPlayer?.get()?.updateMsConfig(mediaStreamPlayerConfig)

    // Register the wrapped callback on the current player.
    MediastreamPlayerServiceWithSync.msPlayerCallback?.let {
        // Registered before getMediaInfo so the wrapped callback sees events from this load.
        MediastreamPlayerServiceWithSync.msPlayer?.get()?.addPlayerCallback(it)
    }

    // 3) Fetch the media info for the config from the current player.
    val mediaInfo =  MediastreamPlayerServiceWithSync.msPlayer?.get()?.getMediaInfo(mediaStreamPlayerConfig)

    callback.logMediaInfo(mediaInfo)

    // 4) Build the Media3 MediaItem from the config and media info.
    val streamMediaItem = MediastreamPlayerServiceWithSync.msPlayer?.get()?.CreateMediaItem(mediaStreamPlayerConfig,mediaInfo,true)

    // Live streams take their metadata from the API instead of the item extras.
    if (audioItem.mediaType == VideoTypes.LIVE.typeName) {
        MediastreamPlayerServiceWithSync.msPlayer?.get()?.updateMetadataFromAPI()
    }

    MediastreamPlayerServiceWithSync.msPlayer?.get()?.playerListener(mediaStreamPlayerConfig)
    // When the player is gone or creation fails, an empty list is returned rather than the
    // original items.
    val items: MutableList<MediaItem> = streamMediaItem?.let { mutableListOf(it) } ?: mutableListOf()
    // Start index is reset to 0 because the result holds at most one item, so the caller's
    // startIndex may no longer point inside it.
    return MediaSession.MediaItemsWithStartPosition(
        items,
        0,
        startPositionMs
    )
}
