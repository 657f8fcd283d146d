/*
 * Answers Media3 session and library requests for MediastreamPlayerServiceWithSync: connecting
 * controllers, media buttons, player and custom commands, library browsing and item resolution.
 * Next and previous requests, whether they arrive as seek commands or as custom button commands,
 * go to the msPlayer, msConfig and msMiniPlayerConfig values imported from the service's
 * companion. Browsing returns one root item and hands child listing to OnGetChildrenLambda on an
 * IO coroutine. Item resolution is handed to resolveMediaItems. Both answer through
 * ListenableFutures built on service.scope, and all logging uses service.TAG.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerServiceWithSync.Companion.msConfig
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerServiceWithSync.Companion.msMiniPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerServiceWithSync.Companion.msPlayer
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.guava.future

/**
 * Provides callbacks for handling MediaLibraryService events for media playback and library browsing.
 *
 * Hooks into session events such as connect, player commands, custom commands, and media browsing,
 * and coordinates them with the MediaStream player.
 *
 * Intended to be used inside [MediastreamPlayerServiceWithSync].
 */
@UnstableApi
class MediastreamPlayerServiceWithSyncCallback(private val service: MediastreamPlayerServiceWithSync) :
    MediaLibraryService.MediaLibrarySession.Callback {
    /**
     * Writes one warning-level entry with each field on its own line; when the config is null,
     * every field prints as null instead of throwing. The label always reads onSetMediaItems,
     * whichever caller uses it.
     */
    internal fun logMediaInfo(mediaInfoConfig: MediastreamPlayer.MediaInfoConfig?) {
        Log.w(
            service.TAG, StringBuilder("onSetMediaItems mediaInfoConfig:")
                .append("\ntitle: ${mediaInfoConfig?.title}")
                .append("\nurl: ${mediaInfoConfig?.url}")
                .append("\nhostname: ${mediaInfoConfig?.hostname}")
                .append("\nadUrl: ${mediaInfoConfig?.adUrl}")
                .append("\nerrorMessage: ${mediaInfoConfig?.errorMessage}")
                .append("\nembedErrors: ${mediaInfoConfig?.embedErrors}")
                .append("\nshowTitle: ${mediaInfoConfig?.showTitle}")
                .append("\nsubtitlesTracks: ${mediaInfoConfig?.subtitlesTracks}")
                .append("\nerror: ${mediaInfoConfig?.error}")
                .append("\ngoogle_dai_assetKey: ${mediaInfoConfig?.google_dai_assetKey}")
                .append("\nvideo_id: ${mediaInfoConfig?.video_id}")
                .append("\nsource_id: ${mediaInfoConfig?.source_id}")
                .toString()
        )
    }

    override fun onConnect(
        session: MediaSession, controller: MediaSession.ControllerInfo
    ): MediaSession.ConnectionResult {
        Log.w(
            service.TAG, "🔗 onConnect - Controller: ${controller.packageName}, pid: ${controller.uid}"
        )
        // Starts from the default connection result, so the base command sets are kept and only
        // extended or trimmed below.
        val connectionResult = super.onConnect(session, controller)
        // Adds the three custom button actions so controllers may send them; onCustomCommand acts
        // on the next and previous ones.
        val commands = connectionResult.availableSessionCommands.buildUpon()
            .add(SessionCommand(MediastreamPlayerServiceWithSync.NEXT_BUTTON, Bundle()))
            .add(SessionCommand(MediastreamPlayerServiceWithSync.PREVIOUS_BUTTON, Bundle()))
            .add(SessionCommand(MediastreamPlayerServiceWithSync.INVISIBLE_BUTTON, Bundle())).build()
        // Removes the four seek-to-next and seek-to-previous player commands from what controllers
        // are offered, leaving next and previous to the custom commands above.
        val playerCommands =
            connectionResult.availablePlayerCommands.buildUpon()
                .remove(Player.COMMAND_SEEK_TO_PREVIOUS).remove(Player.COMMAND_SEEK_TO_NEXT)
                .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM).build()

        return MediaSession.ConnectionResult.accept(commands, playerCommands)
    }

    override fun onAddMediaItems(
        mediaSession: MediaSession, controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>
    ): ListenableFuture<MutableList<MediaItem>> {
        // Copies each item with only its id, URI and metadata; an item with no local configuration
        // gets a null URI. The list resolves at once, without any lookup.
        val updatedMediaItems = mediaItems.map {
            it.buildUpon().setMediaId(it.mediaId).setUri(it.localConfiguration?.uri).setMediaMetadata(it.mediaMetadata)
                .build()
        }.toMutableList()

        return Futures.immediateFuture(updatedMediaItems)
    }

    override fun onMediaButtonEvent(
        session: MediaSession, controllerInfo: MediaSession.ControllerInfo, intent: Intent
    ): Boolean {
        Log.w(
            service.TAG, "onMediaButtonEvent: $controllerInfo"
        )
        return super.onMediaButtonEvent(session, controllerInfo, intent)
    }

    override fun onGetItem(
        session: MediaLibraryService.MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String
    ): ListenableFuture<LibraryResult<MediaItem>> {
        Log.w(service.TAG, "onGetItem called with mediaId=$mediaId")
        return super.onGetItem(session, browser, mediaId)
    }

    @OptIn(UnstableApi::class)
    override fun onGetLibraryRoot(
        session: MediaLibraryService.MediaLibrarySession, browser: MediaSession.ControllerInfo,
        params: MediaLibraryService.LibraryParams?
    ): ListenableFuture<LibraryResult<MediaItem>> {
        // Resolves at once to a single root item keyed by service.rootId, flagged neither playable
        // nor browsable, with the caller's params passed back.
        return Futures.immediateFuture(
            LibraryResult.ofItem(
                MediaItem.Builder().setMediaId(service.rootId).setMediaMetadata(
                    MediaMetadata.Builder()
                        .setIsPlayable(false)
                        .setIsBrowsable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                        .build()
                ).build(), params
            )
        )
    }

    override fun onGetChildren(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        // Builds the child list on the IO dispatcher inside service.scope; the future completes
        // with whatever OnGetChildrenLambda returns, and page and pageSize are not passed to it.
        return service.scope.future(Dispatchers.IO) {
            OnGetChildrenLambda(parentId, service, params)()
        }
    }

    override fun onSubscribe(
        session: MediaLibraryService.MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String,
        params: MediaLibraryService.LibraryParams?
    ): ListenableFuture<LibraryResult<Void>> {
        // Accepts every subscription straight away, whatever parentId is.
        return Futures.immediateFuture(LibraryResult.ofVoid())
    }

    override fun onPlayerCommandRequest(
        session: MediaSession, controller: MediaSession.ControllerInfo, playerCommand: Int
    ): Int {
        Log.w(
            service.TAG,
            "onPlayerCommandRequest: $playerCommand"
        )
        // Only the two seek commands are intercepted here; any other command goes to the default
        // handling.
        when (playerCommand) {
            // next() always runs first; handleNextButtonClick follows only when
            // loadNextAutomatically and setStateNext are both true. With loadNextAutomatically
            // true and setStateNext false, only next() is called. If msPlayer or its get() result
            // is null, neither call happens.
            Player.COMMAND_SEEK_TO_NEXT -> {
                msPlayer?.get()?.next()

                if (msConfig?.loadNextAutomatically == true && msMiniPlayerConfig?.setStateNext == true) {
                    msPlayer?.get()?.handleNextButtonClick()
                }

                // A non-success code keeps the session from running the seek on its own player
                // after msPlayer has already handled it.
                return SessionResult.RESULT_ERROR_PERMISSION_DENIED
            }

            Player.COMMAND_SEEK_TO_PREVIOUS -> {
                // previous() always runs, and playPrev follows only when loadNextAutomatically and
                // setStatePrev are both true; every branch then returns the same denied code.
                msPlayer?.get()?.previous()

                if (msConfig?.loadNextAutomatically == true && msMiniPlayerConfig?.setStatePrev == true) {
                    msPlayer?.get()?.playPrev()

                    return SessionResult.RESULT_ERROR_PERMISSION_DENIED
                } else if (msMiniPlayerConfig?.setStatePrev == true) {
                    return SessionResult.RESULT_ERROR_PERMISSION_DENIED
                } else {
                    return SessionResult.RESULT_ERROR_PERMISSION_DENIED
                }

            }

            else -> return super.onPlayerCommandRequest(session, controller, playerCommand)
        }
    }

    @UnstableApi
    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle
    ): ListenableFuture<SessionResult> {

        Log.w(
            service.TAG,
            "onCustomCommand: ${customCommand.customAction}"
        )
        // Actions other than the next and previous buttons, the invisible button among them, do
        // nothing, and the result is success in every case.
        when (customCommand.customAction) {
            // Same sequence as the seek-next command: next() first, then handleNextButtonClick
            // when loadNextAutomatically and setStateNext are both true.
            MediastreamPlayerServiceWithSync.NEXT_BUTTON -> {
                msPlayer?.get()?.next()

                if (msConfig?.loadNextAutomatically == true && msMiniPlayerConfig?.setStateNext == true) {
                    msPlayer?.get()?.handleNextButtonClick()
                }
            }

            MediastreamPlayerServiceWithSync.PREVIOUS_BUTTON -> {
                Log.w(
                    service.TAG,
                    "onCustomCommand: ${customCommand.customAction}"
                )

                msPlayer?.get()?.previous()

                // playPrev is added only when loadNextAutomatically and setStatePrev are both
                // true.
                if (msConfig?.loadNextAutomatically == true && msMiniPlayerConfig?.setStatePrev == true) {
                    msPlayer?.get()?.playPrev()
                }
            }
        }

        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    override fun onSetMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        // Runs resolveMediaItems in service.scope's own context and passes it this callback along
        // with the items, start index and start position; the session waits on the returned
        // future.
        return service.scope.future {
            resolveMediaItems(mediaItems.toMutableList(), startIndex, startPositionMs, service, this@MediastreamPlayerServiceWithSyncCallback)
        }
    }
}
