/*
 * Turns a media library browse request for one parent id into its list of child items, using
 * handlers on the sync service. The root id is matched exactly. Other ids are matched by which
 * menu type value they contain, and the first matching branch wins. A recognised id whose handler
 * returns a list gives an item-list result with the caller's params. An unknown id, a null list or
 * any exception gives ERROR_BAD_VALUE instead.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionError

import com.google.common.collect.ImmutableList

class OnGetChildrenLambda (private val parentId: String,
                           private val sync : MediastreamPlayerServiceWithSync,
                           private val params: MediaLibraryService.LibraryParams?) {
    suspend operator fun invoke(): LibraryResult<ImmutableList<MediaItem>> {
        try {
            // Resolve the children by the menu type encoded in the parent id
            val mediaItems: List<MediaItem>? = when {
                // The exact root match comes before the substring checks, and the when branches
                // run top to bottom. So an id containing several menu type values goes to the
                // earliest matching handler.
                parentId == sync.rootId -> {
                    sync.handleRootItems()
                }
                parentId.contains(MediastreamPlayerServiceWithSync.MenuTypes.LIVE_SELECT.value) -> {
                    sync.handleLiveItems(parentId)
                }
                parentId.contains(MediastreamPlayerServiceWithSync.MenuTypes.PODCAST_SELECT.value) -> {
                    sync.handlePodcastItems(parentId)
                }
                parentId.contains(MediastreamPlayerServiceWithSync.MenuTypes.SEASON_SELECT.value) -> {
                    sync.handlePodcastShowDetails(parentId)
                }
                parentId.contains(MediastreamPlayerServiceWithSync.MenuTypes.EPISODE_SELECT.value) -> {
                    sync.handleEpisodeItems(parentId)
                }
                else -> {
                    Log.w(sync.LOG_TAG, "Unknown parentId: $parentId")
                    null
                }
            }

            // A handler that returns null falls through to the same error result as an unknown id.
            if (mediaItems != null) {
                return LibraryResult.ofItemList(mediaItems, params)
            }

        } catch (e: Exception) {
            // The exception is logged and swallowed, so the library caller gets ERROR_BAD_VALUE
            // rather than a thrown exception.
            Log.e(sync.TAG, "Error in onGetChildren for parentId=$parentId: ${e.message}", e)
        }

        // This is reached after an unknown id, a null handler result or a caught exception.
        return LibraryResult.ofError<ImmutableList<MediaItem>> (SessionError.ERROR_BAD_VALUE)

    }


}
