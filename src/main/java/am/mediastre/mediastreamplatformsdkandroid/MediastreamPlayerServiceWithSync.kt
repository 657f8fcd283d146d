/*
 * Runs a media3 library service that wraps a shared player, shows a media notification with custom
 * previous/next buttons, and serves a browsable media tree for car head units. Callers first fill
 * the companion's static state through initializeService; onCreate then builds the player wrapper,
 * the notification provider and the MediaLibrarySession around the wrapper's inner player.
 * EventBus events later attach a controller, register callbacks that rewrite the current item's
 * metadata, and rebuild the buttons. The browse helpers work in a fixed order: handleRootItems
 * must run first, because it loads the app config, the GraphQL URL and the client id that the
 * live, podcast, season and episode handlers need. Each child media ID carries its endpoint after
 * "_iconApi_".
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import am.mediastre.mediastreamplatformsdkandroid.auto.AudioItem
import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoAppConfigResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoAppUrlResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoTabDetailsResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.GetEpisodesResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.GetShowResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.PodCastTabDetailsResponse

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.widget.FrameLayout

import androidx.annotation.DrawableRes
import androidx.annotation.OptIn
import androidx.car.app.connection.CarConnection
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.ui.PlayerNotificationManager
import androidx.media3.ui.PlayerView

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import retrofit2.Response

class MediastreamPlayerServiceWithSync : MediaLibraryService() {

    val TAG = "MediastreamPlayerServiceWithSync"
    private val binder = MusicBinder()
    /**
     * Shared by the provider's id lambda, the fallback notification and the cancel calls in
     * teardown; all of them must use the same value so that the cancel removes the posted
     * notification.
     */
    private var notificationId = 123
    /**
     * Channel used by the notification provider and by the fallback notification;
     * ensureNotificationChannel creates it only when it does not exist yet.
     */
    var channelId = "miniplayer-channel-01"
    /**
     * A companion-nested receiver, so it acts on the static player state rather than on this
     * instance; the private unregisterReceiver releases it only while isReceiverRegistered is
     * true.
     */
    private val myBroadCastReceiver: BroadcastReceiver = NotificationReceiver()
    private var channelName = "miniplayer channel"
    /**
     * Guards the private unregisterReceiver, because Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private var isReceiverRegistered = false

    /**
     * Assigned at the start of onCreate's try block; updateNotificationIcon uses it, so that
     * method must run only after onCreate has got that far.
     */
    private lateinit var notificationProvider: DefaultMediaNotificationProvider

    private val customCommandFavorites = SessionCommand("ACTION_FAVORITES", Bundle.EMPTY)

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; onDestroy and
     * onTaskRemoved cancel it, after which launches on scope no longer run their bodies.
     */
    private val scopeJob = SupervisorJob() // Create a Job for the scope
    val scope = CoroutineScope(Dispatchers.Main + scopeJob) // Create a CoroutineScope

    /**
     * Created on first access, which is the observeForever call in onCreate; the application
     * context keeps the object from holding onto this service's context.
     */
    private val carConnection: CarConnection by lazy { CarConnection(applicationContext) }
    // One observer object, so removeObserver finds the one observeForever added.
    private val carConnectionObserver = Observer<Int>(::onConnectionStateUpdated)
    /**
     * Written only by onConnectionStateUpdated and passed to setPlayer in onMessageEvent, so a
     * controller attached before the first car update sees false.
     */
    private var isCarConnected: Boolean = false
    /**
     * Both are filled by handleRootItems from the remote app config; while xClientId is empty,
     * every child browse handler returns null instead of calling the network.
     */
    private var xClientId: String = ""
    private var graphQLRequestUrl: String = ""


    // Store the strong reference to prevent it from being garbage collected.
    private var strongPlayerReference: MediastreamPlayer? = null

    /**
     * Only root tabs are stored here, keyed by media ID; handleLiveItems and handlePodcastItems
     * read a tab's stored GraphQL query back from it. A duplicate ID replaces the earlier entry.
     */
    private val mediaItemMap = mutableMapOf<String, MediaItem>()

    /**
     * rootId is the parent passed to notifyChildrenChanged; mediaItem is the extras key for the
     * serialized AudioItem; queryKey is the extras key for a tab's GraphQL payload.
     */
    val rootId = "root"
    val mediaItem = "media_item"
    private val queryKey = "query"
    val LOG_TAG = "MediaLibraryService"

    /**
     * JSON request body stored on the live tab; it asks for at most 20 lives with id, name, slug
     * and thumbnail.
     */
    val liveDataQuery = "{\n" +
            "  \"query\": \"query getRadiosAndroidCar { getLives(page: { limit: 20 }) { _id name slug thumbnail } }\",\n" +
            "  \"operationName\": \"getRadiosAndroidCar\"\n" +
            "}"

    /**
     * JSON request body for the podcast tab and its children; the inner quotes are escaped twice
     * so they survive both Kotlin and the JSON string, and the filter keeps shows whose type is
     * podcast or radioshow.
     */
    val podcastDataQuery = "{\n" +
            "  \"query\": \"query getPodcastAndroidCar { getShows (filters: [ { field: \\\"type\\\" is: \\\"=\\\" value: \\\"podcast\\\" operator: OR }, { field: \\\"type\\\" is: \\\"=\\\" value: \\\"radioshow\\\" } ]) { _id title details { images { square } } } }\",\n" +
            "  \"operationName\": \"getPodcastAndroidCar\"\n" +
            "}"

    private var mediaStreamPlayerCallBack: MediastreamPlayerCallback? = null

    /**
     * When super returns a binder, the intent is a media session connection and the session binder
     * is returned; for any other intent super gives null, and in-process clients get the local
     * MusicBinder.
     */
    override fun onBind(intent: Intent?): IBinder {
        return super.onBind(intent) ?: binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    /**
     * Reloads the wrapper only for a non-null config, then stores the mini-player config. If
     * reloadPlayer throws, the exception is logged and msMiniPlayerConfig keeps its old value,
     * because the assignment comes after the reload.
     */
    fun updatePlayerData(playerConfig: MediastreamPlayerConfig?, miniPlayerConfig: MediastreamMiniPlayerConfig) {
        try {
            playerConfig?.let { msPlayer?.get()?.reloadPlayer(it) }
            msMiniPlayerConfig = miniPlayerConfig
        } catch (e: Exception) {
            Log.e(TAG, "Error in updatePlayerData: ${e.message}", e)
        }
    }

    /**
     * Returns null both when no wrapper was ever set and when the weak reference has been cleared.
     */
    fun retrieveMsPlayer(): MediastreamPlayer? {
        return try {
            msPlayer?.get()
        } catch (e: Exception) {
            Log.w(TAG, "Error retrieving player: ${e.message}")
            null
        }
    }

    /**
     * The order of steps matters: the provider is registered before the session is built, and the
     * wrapper is created and strongly held before its inner player is handed to the session
     * builder. Any exception is only logged, which leaves mediaLibrarySession null, so
     * onGetSession then returns null.
     */
    @UnstableApi
    override fun onCreate() {
        super.onCreate()

        // Enables onMessageEvent and onUpdateNotificationEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this)

        try {

            // The id is read through a lambda, so the provider asks for notificationId each time
            // it posts.
            this.notificationProvider = DefaultMediaNotificationProvider(this, { notificationId }, channelId, R.string.notification_channel_name)

            // imageIconUrl holds a drawable resource id; the media3 circular play icon is used
            // when the mini-player config or that field is null.
            val smallIconId = msMiniPlayerConfig?.imageIconUrl ?: androidx.media3.session.R.drawable.media3_icon_circular_play

            this.notificationProvider.setSmallIcon(smallIconId)
            setMediaNotificationProvider(this.notificationProvider)

            Log.w(TAG, "onCreate")
            Log.w(TAG, "Init Player")
            // Copies the account id saved by initializeService into the config; this does nothing
            // when msConfig is null.
            msConfig?.accountID = msAccountId

            // Create fallback config if msConfig is null
            val fallbackConfig = MediastreamPlayerConfig().apply {
                id = ""
            }

            // Observe car connection state
            carConnection.type.observeForever(carConnectionObserver)

            // The context, container and view come from initializeService when their weak
            // references are still alive; otherwise the service itself and a new PlayerView are
            // used.
            strongPlayerReference = MediastreamPlayer(
                msContext?.get() ?: this,
                msConfig ?: fallbackConfig, // Use fallback if msConfig is null
                msContainer?.get(),
                msPlayerView?.get() ?: PlayerView(this),
                msMiniPlayerConfig ?: MediastreamMiniPlayerConfig(),
                true
            )

            // Wraps the instance that was just built, so getMsPlayer and the binder see it while
            // strongPlayerReference keeps it from being collected.
            msPlayer = WeakReference(strongPlayerReference!!)
            // Registers the app's callback on the new wrapper so the app receives its player
            // events from the start.
            msPlayerCallback?.let { msPlayer?.get()?.addPlayerCallback(it) }

            val packageName = getPackageName()
            if (!packageName.isNullOrEmpty()) {
                // The app's launch intent becomes the session activity, which opens the app from
                // the notification; when the package has no launch activity, the session is built
                // without one.
                val sessionActivityPendingIntent = packageManager.getLaunchIntentForPackage(packageName)?.let { sessionIntent ->
                    val pendingFlags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        // When targeting S+ (version 12 and above), it is required to specify FLAG_IMMUTABLE or FLAG_MUTABLE.
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    } else {
                        PendingIntent.FLAG_UPDATE_CURRENT
                    }

                    // Request code 0 together with FLAG_UPDATE_CURRENT means a later call reuses
                    // and updates this same PendingIntent.
                    PendingIntent.getActivity(this, 0, sessionIntent, pendingFlags)
                }


                mediaLibrarySession = if (sessionActivityPendingIntent != null) {
                    // The session controls the wrapper's inner player; if that player is null, the
                    // !! throws and the catch at the end of onCreate logs it.
                    MediaLibrarySession.Builder(this, getMsPlayer()?.msPlayer!!, callback)
                        .setSessionActivity(sessionActivityPendingIntent)
                        .setCustomLayout(createCustomLayout())
                        .build()
                } else {
                    // No sessionActivity has been set.
                    MediaLibrarySession.Builder(this, getMsPlayer()?.msPlayer!!, callback)
                        .setCustomLayout(createCustomLayout())
                        .build()
                }
            } else {
                mediaLibrarySession = MediaLibrarySession.Builder(this, getMsPlayer()?.msPlayer!!, callback)
                    .setCustomLayout(createCustomLayout())
                    .build()
            }

            // Handles the case where the platform refuses a foreground start; see
            // MediaSessionServiceListener.
            setListener(MediaSessionServiceListener())
            
            // Add comprehensive player state monitoring for diagnostics
            addDiagnosticPlayerListener()
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Init Player error: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Init Player error: ${e.message}")
        }
    }

    /**
     * Add a listener specifically for diagnostics to track player state changes.
     */
    @UnstableApi
    private fun addDiagnosticPlayerListener() {
        // Attaches to whatever player the session holds at this moment; when the session is null,
        // no listener is added.
        mediaLibrarySession?.player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                val stateName = when (playbackState) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "UNKNOWN"
                }
                Log.w(TAG, "\uD83C\uDFB5 SERVICE STATE: $stateName | pos=${mediaLibrarySession?.player?.currentPosition}ms | " +
                        "buffered=${mediaLibrarySession?.player?.bufferedPosition}ms (${mediaLibrarySession?.player?.bufferedPercentage}%)")
                
                // IDLE gets an extra warning line so that an unexpected stop stands out in the
                // logs.
                if (playbackState == Player.STATE_IDLE) {
                    Log.w(TAG, "\u26A0\uFE0F SERVICE: Player went to IDLE - playback may have stopped unexpectedly")
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "\u274C SERVICE PLAYER ERROR: ${error.errorCodeName} - ${error.message}")
                Log.e(TAG, "\u274C SERVICE ERROR cause: ${error.cause?.message ?: "null"}")
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                Log.w(TAG, "\uD83D\uDCE5 SERVICE isLoading=$isLoading | buffered=${mediaLibrarySession?.player?.bufferedPosition}ms")
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Known reasons are logged by name; any other value is logged as its number, for
                // example UNKNOWN(9).
                val reasonName = when (reason) {
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> "USER_REQUEST"
                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> "AUDIO_FOCUS_LOSS"
                    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> "AUDIO_BECOMING_NOISY"
                    Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> "REMOTE"
                    Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> "END_OF_MEDIA_ITEM"
                    else -> "UNKNOWN($reason)"
                }
                Log.w(TAG, "\uD83C\uDFB5 SERVICE playWhenReady=$playWhenReady, reason=$reasonName")
            }
        })
    }

    /**
     * Car connection types, as delivered by the CarConnection LiveData: native and projection set
     * isCarConnected to true, while not-connected and any unknown value set it to false. For
     * example, CONNECTION_TYPE_PROJECTION gives true.
     */
    fun onConnectionStateUpdated(connectionState: Int) {
        val stateDescription =
            when (connectionState) {
                CarConnection.CONNECTION_TYPE_NOT_CONNECTED -> {
                    isCarConnected = false
                    "Not connected to a head unit"
                }

                CarConnection.CONNECTION_TYPE_NATIVE,
                CarConnection.CONNECTION_TYPE_PROJECTION -> {
                    isCarConnected = true
                    "Connected to a car system"
                }

                else -> {
                    isCarConnected = false
                    "Unknown car connection type"
                }
            }
        Log.w(TAG, "onConnectionStateUpdated isCarConnected: $isCarConnected")
    }

    /**
     * Reads msConfig once, when the session is built: the previous button comes first and next
     * second, each only when its flag is exactly true. A null config gives an empty layout.
     */
    private fun createCustomLayout(): List<CommandButton> {

        val customLayout = mutableListOf<CommandButton>()

        if (msConfig?.notificationHasPrevious == true) {
            val previousButtonPlayer = CommandButton.Builder()
                .setIconResId(androidx.media3.session.R.drawable.media3_icon_previous)
                .setDisplayName("PREVIOUS")
                .setSessionCommand(SessionCommand(PREVIOUS_BUTTON, Bundle()))
                .build()
            customLayout.add(previousButtonPlayer)
        }

        if (msConfig?.notificationHasNext == true) {
            val nextButtonPlayer = CommandButton.Builder()
                .setIconResId(androidx.media3.session.R.drawable.media3_icon_next)
                .setDisplayName("NEXT")
                .setSessionCommand(SessionCommand(NEXT_BUTTON, Bundle()))
                .build()
            customLayout.add(nextButtonPlayer)
        }

        return customLayout
    }

    /**
     * Unlike createCustomLayout, this keeps a slot for every enabled button. When the mini-player
     * state is off, a transparent placeholder bound to INVISIBLE_BUTTON takes the button's place,
     * so the others do not shift. Example: both flags true, setStatePrev false and setStateNext
     * true give [placeholder, NEXT]. A null mini-player config gives placeholders for every
     * enabled button.
     */
    internal fun updateNotificationActions(msConfig: MediastreamPlayerConfig?, config: MediastreamMiniPlayerConfig?) {

        val customLayout = mutableListOf<CommandButton>()

        if (msConfig?.notificationHasPrevious == true) {
            if (config?.setStatePrev == true) {
                val previousButtonPlayer = CommandButton.Builder()
                    .setIconResId(androidx.media3.session.R.drawable.media3_icon_previous)
                    .setDisplayName("PREVIOUS")
                    .setSessionCommand(SessionCommand(PREVIOUS_BUTTON, Bundle()))
                    .build()
                customLayout.add(previousButtonPlayer)
            } else {
                // Add an invisible placeholder button to maintain layout spacing
                val invisibleButton = CommandButton.Builder()
                    .setIconResId(R.drawable.transparent) // Use a transparent drawable
                    .setDisplayName("PREVIOUS")
                    .setSessionCommand(SessionCommand(INVISIBLE_BUTTON, Bundle()))
                    .build()
                customLayout.add(invisibleButton)
            }
        }

        if (msConfig?.notificationHasNext == true) {
            if (config?.setStateNext == true) {
                val nextButtonPlayer = CommandButton.Builder()
                    .setIconResId(androidx.media3.session.R.drawable.media3_icon_next)
                    .setDisplayName("NEXT")
                    .setSessionCommand(SessionCommand(NEXT_BUTTON, Bundle()))
                    .build()
                customLayout.add(nextButtonPlayer)
            } else {
                // Add an invisible placeholder button to maintain layout spacing
                val invisibleButton = CommandButton.Builder()
                    .setIconResId(R.drawable.transparent) // Use a transparent drawable
                    .setDisplayName("NEXT")
                    .setSessionCommand(SessionCommand(INVISIBLE_BUTTON, Bundle()))
                    .build()
                customLayout.add(invisibleButton)
            }
        }

        // Pushes the layout to connected controllers and the notification; when the session is
        // null, nothing happens.
        mediaLibrarySession?.setCustomLayout(customLayout)

    }

    /**
     * Called from onMessageEvent. Each call registers the app callback and a new anonymous service
     * callback on the current wrapper, and first refreshes the notification buttons from the
     * shared configs.
     */
    private fun playerListener() {

        msPlayerCallback?.let {
            msPlayer?.get()?.addPlayerCallback(it)
        }

        updateNotificationActions(msConfig, msMiniPlayerConfig)
        msPlayer?.get()?.addPlayerCallback(object : MediastreamPlayerCallback {
            override fun playerViewReady(mediaStreamPlayerView: PlayerView?) {}
            override fun onPlay() {}
            override fun onPause() {}
            override fun onReady() {}
            override fun onEnd() {}
            // After the wrapper closes, the session is pointed at the wrapper's current inner
            // player, so the notification and controllers keep following it; the !! throws if
            // there is no inner player.
            override fun onPlayerClosed() {
                // Re-add msPlayerCallback so it keeps receiving player events
                msPlayerCallback?.let { callback ->
                    msPlayer?.get()?.addPlayerCallback(callback)
                }
                mediaLibrarySession?.setPlayer(msPlayer?.get()?.msPlayer!!)
                msPlayerCallback?.let { callback ->
                    msPlayer?.get()?.addPlayerCallback(callback)
                }
            }

            override fun onPlayerReload() {
                // A reload can replace the inner player, so the session is rebound to it and the
                // app callback is registered again on the wrapper.
                mediaLibrarySession?.setPlayer(msPlayer?.get()?.msPlayer!!)
                msPlayerCallback?.let { callback ->
                    msPlayer?.get()?.addPlayerCallback(callback)
                }
            }

            override fun onBuffering() {}
            override fun onError(error: String?) {}
            override fun onNext() {}
            override fun onPrevious() {}
            override fun onFullscreen(enteredForPip: Boolean) {}
            override fun offFullscreen() {}
            // The new source's config replaces the shared msConfig, and the buttons are rebuilt
            // from its notification flags.
            override fun onNewSourceAdded(config: MediastreamPlayerConfig) {
                Log.w(TAG, "onNewSourceAdded called")
                msConfig = config
                updateNotificationActions(msConfig, msMiniPlayerConfig)
            }
            override fun onLocalSourceAdded() {}
            override fun onAdEvents(event: AdEvent.AdEventType) {}
            override fun onAdErrorEvent(event: AdError) {}
            @OptIn(UnstableApi::class)
            override fun onConfigChange(miniPlayerConfig: MediastreamMiniPlayerConfig?) {
                Log.w(TAG, "onConfigChange imageUrl: ${miniPlayerConfig?.imageUrl} setStateNext=${msMiniPlayerConfig?.setStateNext} setStatePrev=${msMiniPlayerConfig?.setStatePrev}")
                if (msConfig?.loadNextAutomatically == true) {
                    msMiniPlayerConfig = miniPlayerConfig
                } else {
                    msMiniPlayerConfig?.songName = miniPlayerConfig?.songName ?: ""
                    msMiniPlayerConfig?.imageUrl = miniPlayerConfig?.imageUrl ?: ""
                }
                updateContentNew()
                updateNotificationActions(msConfig, msMiniPlayerConfig)
            }

            override fun onCastAvailable(isAvailable: Boolean?) {}
            override fun onCastSessionStarting() {}
            override fun onCastSessionStarted() {}
            override fun onCastSessionStartFailed() {}
            override fun onCastSessionEnding() {}
            override fun onCastSessionEnded() {}
            override fun onCastSessionResuming() {}
            override fun onCastSessionResumed() {}
            override fun onCastSessionResumeFailed() {}
            override fun onCastSessionSuspended() {}
            override fun onPlaybackErrors(errorValue: JSONObject?) {}
            override fun onEmbedErrors(errorValue: JSONObject?) {}
            // The JSON fields are used only for live audio with automatic notification filling
            // turned on and a non-empty object. Example: data holding only "song" sets songName
            // from it, while description and imageUrl fall back to the config's notification
            // fields, then to "". In every other case the notification fields are used directly.
            override fun onLiveAudioCurrentSongChanged(data: JSONObject?) {
                Log.w(TAG, "onLiveAudioCurrentSongChanged called: $data")
                if (msConfig?.fillAutomaticallyAudioNotification == true && msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.playerType == MediastreamPlayerConfig.PlayerType.AUDIO && data != null && data.length() > 0) {
                    // A missing key gives null, so the config fallback after the elvis operator
                    // applies.
                    msMiniPlayerConfig?.songName = data.optString("song", null) ?: msConfig?.notificationSongName ?: ""
                    msMiniPlayerConfig?.description = data.optString("artist", null) ?: msConfig?.notificationDescription ?: ""
                    msMiniPlayerConfig?.imageUrl = data.optString("poster", null) ?: msConfig?.notificationImageUrl ?: ""
                } else {
                    msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
                    msMiniPlayerConfig?.description = msConfig?.notificationDescription ?: ""
                    msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
                }
                msMiniPlayerConfig?.color = msConfig?.notificationColor!!
                msMiniPlayerConfig?.imageIconUrl = msConfig?.notificationIconUrl!!
                // Writes the new title, artist and artwork into the playing item.
                updateContentNew()
            }
            override fun onDismissButton() {}
            // Forwards the id straight to the app's callback, when one is set.
            override fun nextEpisodeIncoming(nextEpisodeId: String) {
                msPlayerCallback?.nextEpisodeIncoming(nextEpisodeId)
            }
        })
    }

    /**
     * Ignores the incoming flag and always passes true, so every notification update asks media3
     * to keep the service in the foreground.
     */
    @UnstableApi
    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
        Log.w(TAG, "onUpdateNotification: startInForegroundRequired: $startInForegroundRequired")
        super.onUpdateNotification(session, true)
    }


    /**
     * The STOP_SERVICE action drops the foreground notification and stops the service; every
     * intent, this one included, is still passed to super.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.w(TAG, "onStartCommand: action: ${intent?.action}, flags: $flags, startId: $startId")
        if (intent?.action == "STOP_SERVICE") {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Replaces the whole mini-player config, then rewrites the current item's metadata from it.
     */
    fun overrideCurrentMiniPlayerConfig(config: MediastreamMiniPlayerConfig) {
        msMiniPlayerConfig = config
        updateContentNew()
    }

    /**
     * Updates the metadata of the current media item using the configuration provided by msMiniPlayerConfig.
     */
    internal fun updateContentNew() {
        // A null song name sets a null title; description and album fall back to "".
        val songName = msMiniPlayerConfig?.songName
        val description = msMiniPlayerConfig?.description ?: ""
        val albumName = msMiniPlayerConfig?.albumName ?: ""

        val currentMediaItem = msPlayer?.get()?.msPlayer?.currentMediaItem
        // Falls back to index 0 when there is no wrapper or inner player; the replacement below
        // runs only when a current item exists.
        val currentPlayingIndex = msPlayer?.get()?.msPlayer?.currentMediaItemIndex ?: 0

        currentMediaItem?.let {
            val newMetadata = it.mediaMetadata.buildUpon()
                .setTitle(songName)
                .setArtist(description)
                .setAlbumTitle(albumName)
                .setArtworkUri(Uri.parse(msMiniPlayerConfig?.imageUrl)).build()

            val updatedMediaItem = it.buildUpon()
                .setMediaMetadata(newMetadata)
                .build()

            msPlayer?.get()?.msPlayer?.let { player ->
                if (player.currentMediaItem != null) { // Ensure replacement happens at a valid index
                    // Swaps in a copy of the current item whose metadata is the only change, which
                    // is how the notification and controllers pick up the new title and artwork.
                    player.replaceMediaItem(currentPlayingIndex, updatedMediaItem)

                    // Runs on the main scope and tells browsing controllers that the root's
                    // children changed, with a count of 1; after the scope is cancelled, this no
                    // longer runs.
                    scope.launch {
                        mediaLibrarySession?.notifyChildrenChanged(
                            rootId, 1, null
                        )
                    }
                }
            }
        }
    }

    /**
     * Teardown in a fixed order: cancel coroutines, drop the receiver and the EventBus
     * subscription, stop the player before releasing the session, release the wrapper, clear the
     * static state so a later start needs initializeService again, remove the car observer, and
     * cancel the notification before super.onDestroy.
     */
    override fun onDestroy() {

        Log.w(TAG, "onDestroy")

        // Cancel the scope job to stop any ongoing coroutines
        scopeJob.cancel()

        unregisterReceiver()
        EventBus.getDefault().unregister(this)
        
        // Stop the player before releasing the session
        try {
            // Wrapped in try so that a failing stop still lets the session and wrapper be
            // released.
            mediaLibrarySession?.player?.stop()
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping player in onDestroy: ${e.message}")
        }
        
        mediaLibrarySession?.release()
        // Cleared so onGetSession returns null from here on.
        mediaLibrarySession = null

        msPlayer?.get()?.releasePlayer()

        isReceiverRegistered = false

        // With the strong reference gone, the weak msPlayer reference can be cleared by the
        // collector.
        strongPlayerReference = null
        msContext = null
        msConfig = null
        msContainer = null
        msMiniPlayerConfig = null
        msPlayerCallback = null

        // Remove car connection observer
        carConnection.type.removeObserver(carConnectionObserver)

        // Cancel the notification - again for good measure
        val notificationManagerCompat: NotificationManagerCompat =
            NotificationManagerCompat.from(this)
        notificationManagerCompat.cancel(notificationId)

        super.onDestroy()
    }


    /**
     * This no-argument private overload shadows nothing; the call inside passes a receiver, so it
     * resolves to Context.unregisterReceiver.
     */
    private fun unregisterReceiver() {
        if (isReceiverRegistered) {
            unregisterReceiver(myBroadCastReceiver)
            isReceiverRegistered = false
        }
    }

    /**
     * Delegates to the wrapper; does nothing when the wrapper is gone.
     */
    fun changeSpeed(playbackSpeed: Float) {
        msPlayer?.get()?.changeSpeed(playbackSpeed)
    }

    /**
     * Runs when the app's task is removed. It performs the same release steps as onDestroy, also
     * clears the activity and player view references, and then calls stopSelf. If onDestroy
     * follows, its session and wrapper calls find null references and do nothing.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.w(TAG, "onTaskRemoved")
        
        // Cancel the scope job to stop any ongoing coroutines
        scopeJob.cancel()
        
        // Stop the player before releasing the session
        try {
            mediaLibrarySession?.player?.stop()
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping player in onTaskRemoved: ${e.message}")
        }
        
        mediaLibrarySession?.release()
        mediaLibrarySession = null
        msPlayer?.get()?.releasePlayer()

        // Cancel the notification - again for good measure
        val notificationManagerCompat: NotificationManagerCompat =
            NotificationManagerCompat.from(this)
        notificationManagerCompat.cancel(notificationId)

        // Remove car connection observer
        carConnection.type.removeObserver(carConnectionObserver)
        
        unregisterReceiver()
        strongPlayerReference = null
        msContext = null
        msActivity = null
        msConfig = null
        msContainer = null
        msPlayerView = null
        msMiniPlayerConfig = null
        msPlayerCallback = null
        stopSelf()
    }

    /**
     * Every controller gets the same session; null means no session exists, either because
     * onCreate failed or because teardown ran.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        return mediaLibrarySession
    }

    /**
     * Below Android O, notification channels do not exist, and an existing channel is left as it
     * is; otherwise the channel is created with media3's default name at default importance.
     */
    @OptIn(UnstableApi::class)
    private fun ensureNotificationChannel(notificationManagerCompat: NotificationManagerCompat) {
        if (Util.SDK_INT < Build.VERSION_CODES.O || notificationManagerCompat.getNotificationChannel(channelId) != null) {
            return
        }
        val channel = NotificationChannel(
            channelId,
            getString(androidx.media3.session.R.string.default_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationManagerCompat.createNotificationChannel(channel)
    }

    /**
     * Inner class, so it can reach the service's notificationId, channelId and helper methods.
     */
    @UnstableApi
    private inner class MediaSessionServiceListener : MediaSessionService.Listener {

        /**
         * Called when the service is not allowed to start in the foreground;
         * posts a notification that opens the app instead.
         */
        @UnstableApi
        override fun onForegroundServiceStartNotAllowedException() {
            val notificationManagerCompat = NotificationManagerCompat.from(this@MediastreamPlayerServiceWithSync)
            ensureNotificationChannel(notificationManagerCompat)
            // The task stack opens the app activity saved by initializeService, when that activity
            // is still alive.
            val builder = TaskStackBuilder.create(this@MediastreamPlayerServiceWithSync)
            msActivity?.get()?.let {
                builder.addNextIntent(Intent(this@MediastreamPlayerServiceWithSync, it.javaClass))
            }
            // FLAG_IMMUTABLE exists only from API 23, so older versions use no immutability flag.
            val immutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            val pendingIntent =
                builder.getPendingIntent(0, immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT)
            // Text comes from the app context when it is still alive, otherwise from the service.
            val context = msContext?.get() ?: this@MediastreamPlayerServiceWithSync
            val notificationBuilder = NotificationCompat.Builder(this@MediastreamPlayerServiceWithSync, channelId)
                .setContentIntent(pendingIntent)
                .setSmallIcon(androidx.media3.session.R.drawable.media3_notification_small_icon)
                .setContentTitle(context.getString(R.string.notification_title))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.notification_description))
                )
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
            // From Android S, FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead
            // of after the platform's delay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            }
            // Without the POST_NOTIFICATIONS permission, the method returns without posting
            // anything.
            if (ActivityCompat.checkSelfPermission(
                    this@MediastreamPlayerServiceWithSync,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // Uses the same id as the media notification, so the teardown cancel calls also remove
            // this one.
            notificationManagerCompat.notify(notificationId, notificationBuilder.build())
        }
    }

    /**
     * Delivered on the main thread. It reuses the live wrapper or rebuilds one the same way
     * onCreate does, pushes msConfig into it, attaches the event's controller together with the
     * current car state, and then registers the service callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        val playerInstance = if (msPlayer?.get() != null) {
            msPlayer?.get()
        } else {
            // Create fallback config if msConfig is null
            val fallbackConfig = MediastreamPlayerConfig()
            // The event's id is copied only when it is non-empty and msConfig exists; for example,
            // an empty id leaves msConfig.id unchanged.
            if (event.config.id != null && event.config.id!!.isNotEmpty()) {
                msConfig?.id = event.config.id!!
            }
            strongPlayerReference = MediastreamPlayer(
                msContext?.get() ?: this,
                msConfig ?: fallbackConfig, // Use fallback if msConfig is null
                msContainer?.get(),
                msPlayerView?.get() ?: PlayerView(this),
                msMiniPlayerConfig ?: MediastreamMiniPlayerConfig(),
                true
            )
            msPlayer = WeakReference(strongPlayerReference!!)
            msPlayer?.get()
        }
        msConfig?.let { config ->
            playerInstance?.updateMsConfig(config)
        }
        // isCarConnected is whatever the last car connection update set, or false if none has
        // arrived yet.
        playerInstance?.setPlayer(event.controller, isCarConnected)
        playerListener()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateNotificationEvent(event: UpdateNotificationEvent) {
        msMiniPlayerConfig = event.config
        updateContentNew()
        updateNotificationIcon(msMiniPlayerConfig?.imageIconUrl ?: androidx.media3.session.R.drawable.media3_icon_circular_play)
        updateNotificationActions(msConfig, msMiniPlayerConfig)
    }

    /**
     * Setting the icon alone is not enough; the provider is registered again so the next
     * notification uses the new icon.
     */
    private fun updateNotificationIcon(newIconResId: Int) {
        // Update the notification provider with the new small icon
        notificationProvider.setSmallIcon(newIconResId)

        // Re-register the updated provider
        setMediaNotificationProvider(notificationProvider)
    }


    /**
     * Built when the service object is constructed, so it exists before onCreate hands it to the
     * session builder; all three builder branches share it.
     */
    var callback: MediaLibrarySession.Callback = MediastreamPlayerServiceWithSyncCallback(this)


    /**
     * Null until onCreate builds it and again after teardown; the other methods access it through
     * safe calls.
     */
    var mediaLibrarySession: MediaLibrarySession? = null


    /**
     * Local binder for in-process clients; playerInstance is null once the wrapper has been
     * collected or was never created.
     */
    inner class MusicBinder : Binder() {
        val service: MediastreamPlayerServiceWithSync
            get() = this@MediastreamPlayerServiceWithSync // Provide a method to get this service instance

        val playerInstance: MediastreamPlayer?
            get() = msPlayer?.get() // Provide a method to get the instance of MediastreamPlayer
    }


    /**
     * Fetches the app configuration and builds the root tab items.
     */
    internal suspend fun handleRootItems(): List<MediaItem> {
        // Flow: the OTT endpoint gives a data URL, the data URL gives release.json, and that
        // config supplies the GraphQL URL, the client id and the tab list. A failed response
        // returns the tabs gathered so far, which is none at that point. An exception after some
        // tabs were added returns those tabs.
        val tabList = mutableListOf<MediaItem>()

        try {

            // A fresh default config, used only for its endpoint environment.
            val config = MediastreamPlayerConfig()
            val appUrlResponse = fetchAppUrl(config)
            if (!appUrlResponse.isSuccessful) return tabList

            val dataUrl = appUrlResponse.body()?.data
            val appConfigResponse = fetchAppConfig(dataUrl)
            if (!appConfigResponse.isSuccessful) return tabList

            val appConfigBody = appConfigResponse.body()
            // Falls back to the platform URL of the default environment when the config has no
            // graph URL.
            graphQLRequestUrl = appConfigBody?.config?.graph?.url ?: am.mediastre.mediastreamplatformsdkandroid.utils.Util.platformUrl(MediastreamPlayerConfig().androidAutoEndpointEnvironment.url)
            // A missing client id becomes "", which makes every child handler return null.
            xClientId = appConfigBody?.config?.graph?.headers?.xClientId.orEmpty()

            val autoTabs = appConfigBody?.config?.androidAuto ?: emptyList()


            // The index is part of each tab's ID, so two tabs with the same id still get distinct
            // media IDs.
            autoTabs.forEachIndexed { index, tab ->
                val mediaItem = createTabMediaItem(tab, config, index)
                tabList.add(mediaItem)
                // Stored so that the child handlers can read the tab's query from its extras.
                mediaItemMap[mediaItem.mediaId] = mediaItem
            }
        } catch (e: Exception) {
            logApiError("Exception in handleRootItems", null, e)
        }

        return tabList

    }

    private suspend fun fetchAppUrl(config: MediastreamPlayerConfig): Response<AutoAppUrlResponse> {
        val appId = packageName
        // The package name is sent as appId; the full URL is passed to getAppUrl, while the base
        // URL comes from the given config's environment.
        val ottUrl = am.mediastre.mediastreamplatformsdkandroid.utils.Util.platformUrl(MediastreamPlayerConfig().androidAutoEndpointEnvironment.url) + "/ott?appId=${appId}"
        val apiService = ApiService(baseUrl = config.androidAutoEndpointEnvironment.url)
        return apiService.getAppUrl(ottUrl)
    }

    private suspend fun fetchAppConfig(dataUrl: String?): Response<AutoAppConfigResponse> {
        // release.json is looked up directly under the data URL returned by fetchAppUrl.
        val configUrl = "$dataUrl/release.json"
        val apiService = ApiService(baseUrl = MediastreamPlayerConfig().androidAutoEndpointEnvironment.url)
        return apiService.getAutoConfig(configUrl)
    }

    private fun createTabMediaItem(
        tab: AutoAppConfigResponse.AppAutoMenu,
        config: MediastreamPlayerConfig,
        index: Int
    ): MediaItem {

        // tab_live selects liveDataQuery and tab_podcast selects podcastDataQuery; any other tab
        // stores "", which the handlers turn into "{}".
        val query = when(tab.id) {
            MenuTypes.LIVE_SELECT.value -> {
                liveDataQuery
            }
            MenuTypes.PODCAST_SELECT.value -> {
                podcastDataQuery
            }
            else -> ""
        }

        // Example: tab id tab_live at index 0 with platform URL P gives
        // "tab_live0_iconApi_P/graphql"; extractApiUrl later returns "P/graphql" as the request
        // endpoint.
        val id = tab.id + index + "_iconApi_" + am.mediastre.mediastreamplatformsdkandroid.utils.Util.platformUrl(config.androidAutoEndpointEnvironment.url) + "/graphql"
        return createBrowsableItem(
            id = id,
            title = tab.title,
            subTitle = "",
            artworkUri = tab.image.toString(),
            query = query,
            isTopTabs = true
        )
    }


    /**
     * Maps a config key to a bundled drawable; fromKey returns HOME for any unknown key, for
     * example "x".
     */
    enum class ArtworkIcon(val key: String, val resId: Int) {
        LIVE("live_icon", R.drawable.live_icon),
        SEARCH("search_icon", R.drawable.search_icon),
        CATEGORIES("categories_icon", R.drawable.categories_icon),
        FAVORITE("favorite_icon", R.drawable.favorite_icon),
        HOME("home_icon", R.drawable.home_icon);

        companion object {
            fun fromKey(key: String): ArtworkIcon = entries.find { it.key == key } ?: HOME
        }
    }

    /**
     * The values are compared with tab ids and embedded in child media IDs as markers.
     */
    enum class MenuTypes(val value: String) {
        LIVE_SELECT("tab_live"),
        PODCAST_SELECT("tab_podcast"),
        SEASON_SELECT("season_select"),
        EPISODE_SELECT("episode_select")
    }

    /**
     * Returns null while root items are not loaded yet and an empty list on an HTTP failure or
     * exception, so callers can tell "not ready" apart from "nothing found".
     */
    internal suspend fun handleLiveItems(parentId: String): List<MediaItem>? {
        if (xClientId.isEmpty()) {
            return null
        }

        return try {
            val endpoint = extractApiUrl(parentId)
            // The tab's stored query is used as the body; "{}" is sent when the tab is not in the
            // map or its query is blank.
            val queryPayload = mediaItemMap[parentId]?.mediaMetadata?.extras?.getString(queryKey).takeIf { !it.isNullOrBlank() } ?: "{}"

            val requestBody = queryPayload.toRequestBody(
                "application/json".toMediaType()
            )

            // The trailing slash is needed because Retrofit rejects base URLs that do not end in
            // "/".
            val autoLiveApiService = ApiService(baseUrl = "$graphQLRequestUrl/")
            val response = autoLiveApiService.getAutoDataLive(endpoint, requestBody, xClientId)

            if (response.isSuccessful) {
                createLiveMediaItems(response.body())
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            logApiError("Exception in handleLiveItems", null, e)
            emptyList()
        }
    }

    /**
     * Entries lacking an id or a name are dropped; the rest become playable LIVE items with an
     * empty subtitle.
     */
    private fun createLiveMediaItems(response: AutoTabDetailsResponse?) : List<MediaItem> {

        val getLivesResponse = response?.data?.getLives ?: return emptyList()

        return getLivesResponse.mapNotNull { liveItem ->
            val id = liveItem._id
            val title = liveItem.name

            if (id != null && title != null) {
                createPlayableItem(
                    mediaId = id,
                    title = title,
                    subTitle = "",
                    imageUrl = liveItem.thumbnail,
                    mediaType = MediastreamPlayerConfig.VideoTypes.LIVE.typeName
                )
            } else {
                Log.w(LOG_TAG, "createLiveMediaItems: Skipping live item with missing id or name")
                null // Skip items with missing required fields
            }
        }
    }

    /**
     * Same flow and return rules as handleLiveItems, but the results are browsable shows.
     */
    internal suspend fun handlePodcastItems(parentId: String): List<MediaItem>? {
        if (xClientId.isEmpty()) {
            return null
        }

        return try {
            // Use Retrofit call for podcast items
            val endpoint = extractApiUrl(parentId)
            val queryPayload = mediaItemMap[parentId]?.mediaMetadata?.extras?.getString(queryKey).takeIf { !it.isNullOrBlank() } ?: "{}"

            val requestBody = queryPayload.toRequestBody(
                "application/json".toMediaType()
            )

            val autoPodcastApiService = ApiService(baseUrl = "${graphQLRequestUrl}/")
            val response = autoPodcastApiService.getAutoDataPodcast(endpoint, requestBody, xClientId)

            if (response.isSuccessful) {
                createPodcastMediaItems(response.body())
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            logApiError("Exception in handlePodcastItems", null, e)
            emptyList()
        }
    }

    /**
     * Each show becomes a list-style folder whose ID is the show id followed by
     * "_season_select_iconApi_" and the GraphQL URL, for example "abc_season_select_iconApi_G".
     * Only the part before the first underscore is read back later, so the show id must not
     * contain "_".
     */
    private fun createPodcastMediaItems(response: PodCastTabDetailsResponse?) : List<MediaItem> {

        val getShowsResponse = response?.data?.getShows ?: return emptyList()

        return getShowsResponse.mapNotNull { showItem ->
            val id = showItem._id
            val title = showItem.title


            if (id != null && title != null) {
                createBrowsableItem(
                    id = id + "_" + MenuTypes.SEASON_SELECT.value + "_iconApi_" + graphQLRequestUrl,
                    title = title,
                    subTitle = "",
                    artworkUri = showItem.details.images.square,
                    query = podcastDataQuery,
                    isTopTabs = false,
                    visibleAsGrid = false
                )
            } else {
                Log.w(LOG_TAG, "createPodcastMediaItems: Skipping podcast item with missing id or title")
                null // Skip items with missing required fields
            }
        }

    }

    /**
     * Takes the show id from before the first underscore and posts a seasons query for it; the
     * full GraphQL URL is the endpoint, while the service's base URL is the default environment.
     */
    internal suspend fun handlePodcastShowDetails(showId: String): List<MediaItem>? {
        if (xClientId.isEmpty()) {
            return null
        }

        return try {
            val endpoint = "$graphQLRequestUrl/"
            val extractedTitle = extractBeforeFirstUnderscore(showId)
            val queryPayload = createGetShowInfoRequestBody(extractedTitle)

            val autoPodcastShowApiService = ApiService(baseUrl = "${MediastreamPlayerConfig().androidAutoEndpointEnvironment.url}/")
            val response = autoPodcastShowApiService.getAutoDataPodcastShow(endpoint, queryPayload, xClientId)

            if (response.isSuccessful) {
                createPodcastShowMediaItems(response.body())
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            logApiError("Exception in handlePodcastShowDetails", null, e)
            emptyList()
        }
    }

    /**
     * Seasons are sorted ascending by order and become list-style folders marked episode_select,
     * with their description (or "") as the subtitle and their square picture (or "") as artwork.
     */
    private fun createPodcastShowMediaItems(response: GetShowResponse?): List<MediaItem> {

        val getSeasons = response?.data?.getSeasons ?: return emptyList()

        return getSeasons.sortedBy { it.order }.mapNotNull { seasonItem ->
            val id = seasonItem._id
            val title = seasonItem.title

            if (id != null && title != null) {
                createBrowsableItem(
                    id = id + "_" + MenuTypes.EPISODE_SELECT.value + "_iconApi_" + graphQLRequestUrl,
                    title = title,
                    subTitle = seasonItem.description ?: "",
                    artworkUri = seasonItem.pictures.square ?: "",
                    query = podcastDataQuery,
                    isTopTabs = false,
                    visibleAsGrid = false
                )
            } else {
                Log.w(LOG_TAG, "createPodcastShowMediaItems: Skipping season with missing id or title")
                null // Skip items with missing required fields
            }
        }

    }

    /**
     * Example: "abc_season_select_iconApi_G" gives "abc"; a string with no underscore is returned
     * whole.
     */
    private fun extractBeforeFirstUnderscore(input: String): String {
        // Returns everything before the first underscore
        return input.substringBefore("_")
    }

    private fun createGetShowInfoRequestBody(extractedTitle: String): RequestBody {
        val query = createSeasonsQuery(extractedTitle)
        return query.toRequestBody(
            "application/json".toMediaType()
        )
    }

    /**
     * Inside the raw string, ${'$'} produces a literal $, so the GraphQL variable $id is not read
     * as a Kotlin template; only extractedTitle is interpolated.
     */
    private fun createSeasonsQuery(extractedTitle: String): String {
        return """
        {
          "query": "query getSeasonsAndroidCar(${'$'}id: String!) { getSeasons(show: ${'$'}id) { _id title pictures { square } order description } }",
          "variables": {
            "id": "$extractedTitle"
          },
          "operationName": "getSeasonsAndroidCar"
        }
    """.trimIndent()
    }


    /**
     * Same flow and return rules as handlePodcastShowDetails, but for episodes of one season;
     * errors are logged with Log.e directly.
     */
    internal suspend fun handleEpisodeItems(parentId: String): List<MediaItem>? {
        if (xClientId.isEmpty()) {
            return null
        }

        try {
            val endpoint = "$graphQLRequestUrl/"
            val extractedTitle = extractBeforeFirstUnderscore(parentId)
            val queryPayload = createGetEpisodesRequestBody(extractedTitle)

            val autoPodcastApiService = ApiService(baseUrl = "${MediastreamPlayerConfig().androidAutoEndpointEnvironment.url}/")
            val response = autoPodcastApiService.getAutoDataEpisodes(endpoint, queryPayload, xClientId)

            return if (response.isSuccessful) {
                createEpisodeMediaItems(response.body())
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in handleEpisodeItems: ${e.message}", e)
            return emptyList()
        }
    }

    /**
     * Episodes are sorted by order, and each needs an id, a title and content. The subtitle is the
     * formatted duration, with a null duration giving "00:00", and the image is the first entry of
     * images or "".
     */
    private fun createEpisodeMediaItems(response: GetEpisodesResponse?): List<MediaItem> {

        val getEpisodesPaginated = response?.data?.getEpisodesPaginated?.data ?: return emptyList()

        return getEpisodesPaginated.sortedBy { it.order }.mapNotNull { episodeItem ->

            val content = episodeItem.content
            val id = episodeItem._id
            val title = episodeItem.title

            if (id != null && title != null && content != null) {
                createPlayableItem(
                    mediaId = id,
                    title = title,
                    subTitle = formatDuration(content.duration ?: 0),
                    imageUrl = episodeItem.images?.firstOrNull() ?: "",
                    mediaHeader = "",
                    mediaType = MediastreamPlayerConfig.VideoTypes.EPISODE.typeName
                )
            } else {
                Log.w(LOG_TAG, "createEpisodeMediaItems: Skipping episode with missing id, title, or content")
                null // Skip items with missing required fields
            }

        }

    }

    private fun createGetEpisodesRequestBody(extractedTitle: String): RequestBody {
        val query = createEpisodeQuery(extractedTitle)
        return query.toRequestBody(
            "application/json".toMediaType()
        )
    }

    /**
     * Requests only the first page, at most 50 episodes of the season; ${'$'} keeps the GraphQL
     * variables literal.
     */
    private fun createEpisodeQuery(extractedTitle: String): String {
        return """
        {
            "query": "query getEpisodesPaginated(${'$'}season: String!, ${'$'}limit: Int = 6, ${'$'}page: Int = 1) { getEpisodesPaginated(season: ${'$'}season, page: { limit: ${'$'}limit, page: ${'$'}page }) { total pages data { ... on ShowEpisode { _id title order images first_emision content { ... on Media { _id title duration keep_watching{ time progress } } } } } } }",
            "variables": {
                "season": "$extractedTitle",
                "limit": 50,
                "page": 1
            },
            "operationName": "getEpisodesPaginated"
        }
    """.trimIndent()
    }


    /**
     * Builds a folder item that can be browsed but not played. Grid style hints are set only when
     * visibleAsGrid is true, and the query is stored in the extras for the child handlers. An
     * artwork failure is logged, and the item is still built without artwork.
     */
    @OptIn(UnstableApi::class)
    private fun createBrowsableItem(
        id: String,
        title: String,
        subTitle: String,
        artworkUri: String,
        query: String = "",
        isTopTabs: Boolean = false,
        visibleAsGrid: Boolean = true
    ): MediaItem {
        val extras = Bundle().apply {
            if (visibleAsGrid) {
                putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
                putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
            }
            putString(queryKey, query)
        }

        val metadataBuilder = MediaMetadata.Builder()

        try {
            if (!isTopTabs) {
                if (artworkUri.isEmpty()) { // If URL is empty, set default artwork
                    // If the drawable is not a BitmapDrawable, the cast throws and the catch below
                    // handles it.
                    val bitmap = (ContextCompat.getDrawable(this, R.drawable.default_poster) as BitmapDrawable).bitmap
                    val stream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    val byteArray = stream.toByteArray()
                    metadataBuilder.setArtworkData(byteArray, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                } else {
                    metadataBuilder.setArtworkUri(Uri.parse(artworkUri))
                }
            } else {
                // For topTabs, set drawable artwork directly
                val resId = ArtworkIcon.fromKey(artworkUri).resId
                metadataBuilder.setArtworkUri(getDrawableUri(resId))
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "createBrowsableItem: Error setting artwork data for media item: $id", e)
        }

        metadataBuilder.apply {
            setTitle(title)
            setSubtitle(subTitle)
            setIsBrowsable(true)
            setIsPlayable(false)
            setExtras(extras)
            setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
        }

        return MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(metadataBuilder.build())
            .setSubtitleConfigurations(mutableListOf())
            .setUri(Uri.EMPTY)
            .build()
    }

    /**
     * Builds a playable item with no URI. Its extras carry the item as Gson JSON under the
     * mediaItem key, with an empty mediaUrl, so the session callback can rebuild it later. The
     * subtitle also serves as the artist, and a group header is added only when one is non-empty.
     */
    @OptIn(UnstableApi::class)
    private fun createPlayableItem(
        mediaId: String,
        title: String,
        subTitle: String,
        imageUrl: String,
        mediaHeader: String? = null,
        mediaType: String
    ): MediaItem {

        val extras = Bundle().apply {
            if (!mediaHeader.isNullOrEmpty()) {
                putString(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_GROUP_TITLE, mediaHeader) // Add media header text
            }
            val audioItem = AudioItem(
                mediaId = mediaId,
                title = title,
                subTitle = subTitle,
                imageUrl = imageUrl,
                mediaUrl = "",
                mediaType = mediaType,
                isFromAndroidAuto = true
            )

            val gson = Gson()
            val audioItemJson = gson.toJson(audioItem)

            putString(mediaItem, audioItemJson)
        }

        val metadataBuilder = MediaMetadata.Builder().apply {
            setArtworkUri(Uri.parse(imageUrl))
            setTitle(title)
            setSubtitle(subTitle)
            setArtist(subTitle)
            setExtras(extras)
            setIsBrowsable(false)
            setIsPlayable(true)
            setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
        }

        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setMediaMetadata(metadataBuilder.build())
            .setSubtitleConfigurations(mutableListOf())
            .build()
    }


    /**
     * Returns everything after the first "_iconApi_", or "" when the marker is missing; for
     * example, "tab_live0_iconApi_P/graphql" gives "P/graphql".
     */
    private fun extractApiUrl(input: String): String {
        val pattern = "_iconApi_"
        return input.substringAfter(pattern, "")
    }

    /**
     * Example: 3725 seconds is 1 h, 2 min, 5 s, giving "01:02:05"; 125 gives "02:05", because the
     * hours field is dropped when it is 0.
     */
    fun formatDuration(seconds: Int): String {
        val hrs = seconds / 3600
        val mins = (seconds % 3600) / 60
        val secs = seconds % 60

        return if (hrs > 0) {
            "%02d:%02d:%02d".format(hrs, mins, secs)
        } else {
            "%02d:%02d".format(mins, secs)
        }
    }

    /**
     * Produces an android.resource URI in the form package/type/name, so controllers in other
     * processes can load the bundled drawable.
     */
    private fun getDrawableUri(@DrawableRes drawableId: Int): Uri {
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(resources.getResourcePackageName(drawableId))
            .appendPath(resources.getResourceTypeName(drawableId))
            .appendPath(resources.getResourceEntryName(drawableId))
            .build()
    }

    /**
     * Every caller in this class passes a null code, so only the exception message is appended.
     */
    private fun logApiError(message: String, code: Int? = null, error: Throwable? = null) {
        val fullMessage = buildString {
            append(message)
            if (code != null) append(" (code: $code)")
            if (error != null) append(" Exception: ${error.message}")
        }
        Log.e(LOG_TAG, fullMessage, error)
    }

    /**
     * Private extension with the same behavior as the standard orEmpty: null becomes "".
     */
    private fun String?.orEmpty(): String {
        return this ?: ""
    }

    /**
     * Static state shared by every instance of this service and by NotificationReceiver;
     * initializeService fills it before the service starts, and teardown clears most of it.
     */
    companion object {

        /**
         * Weak, so the service's strongPlayerReference decides how long the wrapper lives.
         */
        internal var msPlayer: WeakReference<MediastreamPlayer?>? = null
        private var msContext: WeakReference<Context?>? = null
        private var msActivity: WeakReference<Activity?>? = null
        internal var msConfig: MediastreamPlayerConfig? = null
        private var msContainer: WeakReference<FrameLayout?>? = null
        private var msPlayerView: WeakReference<PlayerView?>? = null
        internal var msMiniPlayerConfig: MediastreamMiniPlayerConfig? = null
        private var msTrackEnable: Boolean = false
        /**
         * Copied into msConfig.accountID in onCreate.
         */
        private var msAccountId: String = ""
        internal var msPlayerCallback: MediastreamPlayerCallback? = null

        /**
         * Session command actions for the custom buttons; INVISIBLE_BUTTON marks the transparent
         * placeholders.
         */
        const val PREVIOUS_BUTTON = "previous_button"
        const val NEXT_BUTTON = "next_button"
        const val INVISIBLE_BUTTON = "invisible_button"

        /**
         * Initializes the shared MediastreamPlayer for both Foreground and Background Services.
         * Call this method before starting the service to ensure the correct player instance is used.
         */
        fun initializeService(
            context: Context,
            activity: Activity,
            config: MediastreamPlayerConfig,
            container: FrameLayout,
            playerView: PlayerView,
            miniPlayerConfig: MediastreamMiniPlayerConfig,
            trackEnable: Boolean,
            accountId: String,
            playerCallback: MediastreamPlayerCallback
        ) {
            // UI objects are held weakly so the companion does not keep an activity or view alive;
            // the configs and the callback are held strongly until teardown clears them.
            msContext = WeakReference(context)
            msActivity = WeakReference(activity)
            msConfig = config
            msContainer = WeakReference(container)
            msPlayerView = WeakReference(playerView)
            msMiniPlayerConfig = miniPlayerConfig
            msTrackEnable = trackEnable
            msAccountId = accountId
            msPlayerCallback = playerCallback
        }

        /**
         * Null when no wrapper exists or it has been collected.
         */
        fun getMsPlayer(): MediastreamPlayer? {
            return msPlayer?.get()
        }

        @OptIn(UnstableApi::class)
        val intentFilter = IntentFilter().apply {
            addAction(PlayerNotificationManager.ACTION_NEXT)
            addAction(PlayerNotificationManager.ACTION_PREVIOUS)
        }

        /**
         * For next, it always calls next(), and additionally calls handleNextButtonClick when
         * automatic loading and the next state are both on; previous mirrors this with playPrev.
         * Actions it does not handle, and a null intent, are ignored.
         */
        class NotificationReceiver : BroadcastReceiver() {
            @UnstableApi
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    PlayerNotificationManager.ACTION_NEXT -> {
                        msPlayer?.get()?.next()
                        if (msConfig?.loadNextAutomatically == true && msMiniPlayerConfig?.setStateNext == true) {
                            msPlayer?.get()?.handleNextButtonClick()
                        }
                    }
                    PlayerNotificationManager.ACTION_PREVIOUS -> {
                        msPlayer?.get()?.previous()
                        if (msConfig?.loadNextAutomatically == true && msMiniPlayerConfig?.setStatePrev == true) {
                            msPlayer?.get()?.playPrev()
                        }
                    }
                }
            }
        }
    }
}
