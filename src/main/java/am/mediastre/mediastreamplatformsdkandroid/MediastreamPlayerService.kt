/*
 * Runs a foreground service that builds a MediastreamPlayer from state stored in companion fields
 * and shows a media3 playback notification for it. initializeService must fill those fields before
 * the service is created, because onCreate reads the context, config and containers from them.
 * onCreate first posts a quiet placeholder notification. It then builds the player, the
 * PlayerNotificationManager and a MediaSession that all share one notification id. A start intent
 * with the startforeground action attaches a callback that refreshes the notification's text,
 * image and buttons as content changes. Next and Previous taps arrive as broadcasts handled by
 * NotificationReceiver, and onDestroy detaches the notification, releases the player and clears
 * every shared field.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.session.MediaSession
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.FrameLayout

import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerNotificationManager
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * The MediastreamPlayerService is a background service responsible for handling the management
 * and handling of Mediastream media playback, including setting up notifications and maintaining
 * the playback session.
 *
 * This service is particularly useful for scenarios where you want to provide a seamless user
 * experience with background media playback and quick access to playback controls through notifications.
 *
 * To use this service, ensure that it's declared in your app's manifest as a service.
 * You can customize its behavior using various APIs and configuration options available in your app.
 */

class MediastreamPlayerService : Service() {

  /**
   * Used as the log tag and also as the MediaSession tag.
   */
  private val TAG = "MSPlayerService"

  /**
   * Returned from onBind, so bound clients reach the player, the service and the media session
   * through this object.
   */
  private val mBinder: VideoServiceBinder = VideoServiceBinder()

  private lateinit var mediaSession: MediaSession

  private lateinit var playerNotificationManager: PlayerNotificationManager

  /**
   * Shared by the placeholder foreground notification and the PlayerNotificationManager, so the
   * media notification is posted under the same id as the placeholder.
   */
  private val notificationId: Int = 123

  private var channelName: String = "miniplayer channel"

  /**
   * Keeps registration and unregistration paired, so the receiver is registered at most once. It
   * also avoids unregistering a receiver that is not registered, which Android rejects with an
   * IllegalArgumentException.
   */
  private var isReceiverRegistered: Boolean = false

  /**
   * The channel created in createNotificationChannel and handed to both notification builders;
   * both must use the same value.
   */
  var channelId: String = "miniplayer-channel-01"

  private lateinit var notificationListener: PlayerNotificationManager.NotificationListener

  private lateinit var mediaDescriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter

  /**
   * Receives the ACTION_NEXT and ACTION_PREVIOUS broadcasts from the notification's buttons.
   */
  private val myBroadCastReceiver: BroadcastReceiver = NotificationReceiver()

  inner class MediastreamPlayerBinder : Binder() {
    fun getService(): MediastreamPlayerService = this@MediastreamPlayerService
  }

  override fun onBind(intent: Intent?): IBinder {
    return mBinder
  }

  override fun onUnbind(intent: Intent?): Boolean {
    return super.onUnbind(intent)
  }

  /**
   * Reloads the existing player only when a new config is given, but always swaps the mini-player
   * config and rebuilds the notification. If onCreate failed before the notification manager was
   * set up, updateContent throws, and the catch ends the update silently.
   */
  fun updatePlayerData(playerConfig: MediastreamPlayerConfig?, miniPlayerConfig: MediastreamMiniPlayerConfig) {
    try {
      if (playerConfig != null) {
        msPlayer?.get()?.reloadPlayer(playerConfig)
      }
      msMiniPlayerConfig = miniPlayerConfig
      updateContent()
    } catch (e: Exception) {

    }

  }

  inner class VideoServiceBinder : Binder() {
    /**
     * Hands out the weak reference itself, so callers must call get() and handle null once
     * onDestroy clears it or the player is collected.
     */
    fun getMsPlayerInstance(): WeakReference<MediastreamPlayer>? {
      return msPlayer
    }

    fun getService(): MediastreamPlayerService = this@MediastreamPlayerService

    /**
     * mediaSession is lateinit; calling this before setupPlayerNotificationManager has run throws
     * UninitializedPropertyAccessException.
     */
    fun getMediaSession(): MediaSession = mediaSession
  }

  /**
   * Yields null when no player was built or the weak reference has been cleared.
   */
  fun retrieveMsPlayer(): MediastreamPlayer? {
    return try {
      msPlayer?.get()
    } catch (e: Exception) {
      null
    }
  }

  override fun onCreate() {
    try {
      // When initializeService has not supplied a container, the IllegalArgumentException is
      // caught below and logged. The service then runs with no player and no notification manager.
      requireNotNull(msContainer) { "MediastreamPlayer constructor - msContainer can't be null" }

      // The placeholder foreground notification goes up before the slower player construction.
      doForegroundThings()

      Log.w(TAG, "onCreate")

      super.onCreate()

      Log.w(TAG, "Init Player")

      // The account id is copied into the config before the player is constructed from it.
      msConfig?.accountID = msAccountId

      // The context falls back to the service itself. The !! on the config and on both containers
      // throws NullPointerException if initializeService was skipped or a view was collected; the
      // generic catch then logs it.
      msPlayer = WeakReference(MediastreamPlayer(msContext?.get() ?: this@MediastreamPlayerService,
              msConfig!!,
              msContainer?.get()!!,
              msPlayerContainer?.get()!!,
              msMiniPlayerConfig
      ))

      msPlayerCallback?.let { msPlayer?.get()?.addPlayerCallback(it) }

      // Must run after msPlayer is set, because it reads the player's context and its underlying
      // media3 player.
      setupPlayerNotificationManager()

    } catch (e: IllegalArgumentException) {
      Log.e(TAG, "Init Player error: ${e.message}")
    } catch (e: Exception) {
      Log.e(TAG, "Init Player error: ${e.message}")
    }
  }

  /**
   * Channels exist only from API 26. IMPORTANCE_MIN keeps the placeholder notification silent and
   * out of the way.
   */
  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val importance = NotificationManager.IMPORTANCE_MIN
      val channel = NotificationChannel(channelId, channelName, importance)
      val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(channel)
    }
  }

  private fun doForegroundThings() {
    createNotificationChannel()
    // Placeholder title and text come from the mini-player config and default to empty strings.
    // VISIBILITY_SECRET keeps it off the lock screen.
    var notification: Notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(msMiniPlayerConfig?.songName ?: "")
            .setContentText(msMiniPlayerConfig?.description ?: "").setOngoing(false)
            .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    // Assigning flags replaces every flag the builder set, leaving only FLAG_AUTO_CANCEL.
    notification.flags = Notification.FLAG_AUTO_CANCEL
    startForeground(notificationId, notification)
  }

  @OptIn(UnstableApi::class)
  private fun setupPlayerNotificationManager() {

    /*Initialize the Notification listener*/
    notificationListener = object : PlayerNotificationManager.NotificationListener {
      // While onGoing is true (playing), the media notification keeps the service in the
      // foreground. Otherwise the service leaves the foreground but keeps the notification, since
      // false does not remove it.
      override fun onNotificationPosted(notificationId: Int, notification: Notification, onGoing: Boolean) {
        try {
          if (onGoing) {
            startForeground(notificationId, notification)
          } else {
            stopForeground(false)
          }

        } catch (ex: Exception) {
          ex.printStackTrace()
        }
      }

      // When the notification is removed, whether dismissed or not, the service leaves the
      // foreground and stops, which leads to onDestroy.
      override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
        try {
          stopForeground(true)
          stopSelf()
        } catch (ex: Exception) {
          ex.printStackTrace()
        }
      }
    }

    /*Initialize the Media Description Adapter*/
    Log.w(TAG, "msMiniPlayerConfig?.songName: ${msMiniPlayerConfig?.songName}")
    mediaDescriptionAdapter = object : PlayerNotificationManager.MediaDescriptionAdapter {
      override fun createCurrentContentIntent(player: Player): PendingIntent? {
        // Tapping the notification opens this app's launcher activity. If there is none,
        // launchIntent is null.
        val launchIntent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
        // From API 31 every PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
          PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getActivity(
                this@MediastreamPlayerService,
                0,
                launchIntent, flag
        )
      }

      // A non-empty notificationDescription in the player config wins; otherwise the mini-player
      // description is used, else "". Example: notificationDescription "" and description "Live"
      // gives "Live".
      override fun getCurrentContentText(player: Player): String {
        return if (!msConfig?.notificationDescription.isNullOrEmpty()) {
          msConfig?.notificationDescription
        } else {
          msMiniPlayerConfig?.description ?: ""
        } ?: ""
      }

      // The title is chosen by the same precedence: notificationSongName if non-empty, then the
      // mini-player songName, then "".
      override fun getCurrentContentTitle(player: Player): String {
        return if (!msConfig?.notificationSongName.isNullOrEmpty()) {
          msConfig?.notificationSongName
        } else {
          msMiniPlayerConfig?.songName ?: ""
        } ?: ""
      }

      // Returns null straight away, so the notification first shows without an image. Glide then
      // loads the mini-player imageUrl asynchronously, caching it on disk, and hands the bitmap to
      // callback.onBitmap, which makes PlayerNotificationManager repost the notification with it.
      override fun getCurrentLargeIcon(
        player: Player,
        callback: PlayerNotificationManager.BitmapCallback
      ): Bitmap? {
        try {

          val imageUrl: String = msMiniPlayerConfig?.imageUrl ?: "test"

          Log.w(TAG, "getCurrentLargeIcon: $imageUrl")
          Glide.with(msContext?.get() ?: this@MediastreamPlayerService)
            .asBitmap()
            .load(msMiniPlayerConfig?.imageUrl ?: "")
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(object : CustomTarget<Bitmap>() {
              override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                callback.onBitmap(resource)
              }

              // Nothing to release here, because the bitmap has already been passed to the
              // notification manager.
              override fun onLoadCleared(placeholder: Drawable?) {
              }
            })

          return null

        } catch (e: Exception) {
        }

        return null
      }
    }

    val showPreviousActionButton: Boolean = msMiniPlayerConfig?.setStatePrev ?: false
    val showNextActionButton: Boolean = msMiniPlayerConfig?.setStateNext ?: false

    /*Initialize the player notification manager*/
    playerNotificationManager = PlayerNotificationManager.Builder(this, notificationId, channelId)
            .setChannelNameResourceId(R.string.notification_Channel_name)
            .setChannelDescriptionResourceId(R.string.notification_Channel_Description)
            .setMediaDescriptionAdapter(mediaDescriptionAdapter)
            .setNotificationListener(notificationListener).build()
    // The Previous and Next buttons start from the config flags; onConfigChange may switch them
    // later.
    playerNotificationManager.setUsePreviousAction(msConfig?.notificationHasPrevious ?: false)
    playerNotificationManager.setUseNextAction(msConfig?.notificationHasNext ?: false)
    msConfig?.let {
      // setSmallIcon takes a drawable resource id, so notificationIconUrl is passed as that id.
      playerNotificationManager.setSmallIcon(it.notificationIconUrl)
    }
    // Fast-forward and rewind buttons are hidden, and the notification is public on the lock
    // screen with maximum priority.
    playerNotificationManager.setUseFastForwardAction(false)
    playerNotificationManager.setVisibility(Notification.VISIBILITY_PUBLIC)
    playerNotificationManager.setUseRewindAction(false)
    playerNotificationManager.setPriority(NotificationCompat.PRIORITY_MAX)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The session token tells the system that this notification controls media playback. The
      // session uses the player's context when a player exists.
      mediaSession = MediaSession(msPlayer?.get()?.playerContext ?: this, TAG)
      mediaSession.isActive = true
      playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken)
    }
    // A notificationColor of -1 turns colorizing off. Any other value, including a null config,
    // colorizes with the mini-player color rather than notificationColor.
    if (msConfig?.notificationColor != -1) {
      playerNotificationManager.setColorized(true)
      msMiniPlayerConfig?.let {
        playerNotificationManager.setColor(it.color)
      }
    }
    //Registering the notification receiver
    if(!isReceiverRegistered) {
      isReceiverRegistered = true
      // From API 33, a runtime-registered receiver must declare whether it is exported; here it is
      // registered as exported.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(myBroadCastReceiver, intentFilter, Context.RECEIVER_EXPORTED)

      } else {
        registerReceiver(myBroadCastReceiver, intentFilter)
      }
    }

    // This attaches the notification to the underlying media3 player. The notification appears
    // only once a player is set. The player holds one media item, so it offers seeking to the
    // next one here for the Next action to show; NotificationReceiver does the work of a tap.
    playerNotificationManager.setPlayer(msPlayer?.get()?.msPlayer?.let { player ->
      object : ForwardingPlayer(player) {
        override fun isCommandAvailable(command: Int) = command == Player.COMMAND_SEEK_TO_NEXT || super.isCommandAvailable(command)
        override fun getAvailableCommands() = super.getAvailableCommands().buildUpon().add(Player.COMMAND_SEEK_TO_NEXT).build()
        override fun seekToNext() {}
      }
    })
  }

  /**
   * A null intent returns START_NOT_STICKY. This happens when the system recreates the service
   * after START_STICKY. Actions are matched against the app's package name plus a suffix.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

    Log.w(TAG, "onStartCommand: action: ${intent?.action}, flags: $flags, startId: $startId")
    try {
      if (intent == null) {
        return Service.START_NOT_STICKY
      } else {
        if (intent.action == packageName + ".action.startforeground") {
          /*Adding the callback to the player instance*/
          msPlayer?.get()?.addPlayerCallback(object : MediastreamPlayerCallback {
            override fun playerViewReady(msplayerView: PlayerView?) {
            }

            override fun onPlay() {

            }

            override fun onPause() {

            }

            override fun onReady() {

            }

            override fun onEnd() {

            }

            override fun onPlayerClosed() {
              // After the player closes, the caller's callback is registered again.
              msPlayerCallback?.let { msPlayer?.get()?.addPlayerCallback(it) }
            }

            override fun onBuffering() {

            }

            override fun onError(error: String?) {

            }

            override fun onNext() {

            }

            override fun onPrevious() {

            }

            override fun onFullscreen(enteredForPip: Boolean) {

            }

            override fun offFullscreen() {

            }

            override fun onNewSourceAdded(config: MediastreamPlayerConfig) {
              // The shared config is replaced, so later notification text reads from the new
              // source.
              msConfig = config
            }

            override fun onLocalSourceAdded() {

            }

            override fun onAdEvents(type: AdEvent.AdEventType) {

            }

            override fun onAdErrorEvent(error: AdError) {

            }

            @OptIn(UnstableApi::class)
            override fun onConfigChange(config: MediastreamMiniPlayerConfig?) {
              Log.w(TAG, "onConfigChange imageUrl: ${msMiniPlayerConfig?.imageUrl}")

              // The mini-player config is replaced only when loadNextAutomatically is true. Each
              // button is switched only if the config enabled it at all.
              if(msConfig?.loadNextAutomatically == true) {
                msMiniPlayerConfig = config
                updateContent()
              }

              if(msConfig?.notificationHasPrevious == true) {
                playerNotificationManager.setUsePreviousAction(config?.setStatePrev ?: false)

              }
              if(msConfig?.notificationHasNext == true) {
                playerNotificationManager.setUseNextAction(config?.setStateNext ?: false)

              }
            }

            override fun onCastAvailable(state: Boolean?) {

            }

            override fun onCastSessionStarting() {

            }

            override fun onCastSessionStarted() {

            }

            override fun onCastSessionStartFailed() {

            }

            override fun onCastSessionEnding() {

            }

            override fun onCastSessionEnded() {

            }

            override fun onCastSessionResuming() {

            }

            override fun onCastSessionResumed() {

            }

            override fun onCastSessionResumeFailed() {

            }

            override fun onCastSessionSuspended() {

            }

            override fun onPlaybackErrors(error: JSONObject?) {

            }

            override fun onEmbedErrors(error: JSONObject?) {

            }

            // The song, artist and poster fields in the JSON are used only for live audio with
            // fillAutomaticallyAudioNotification on and a non-empty payload. Each missing field
            // falls back to the config's notification value. Every other path resets all three
            // values to the config's. Example: data {"song":"X"} gives songName "X", with the
            // description and image taken from the config.
            override fun onLiveAudioCurrentSongChanged(data: JSONObject?) {
              Log.w(TAG, "onLiveAudioCurrentSongChanged called: $data")
              if (msConfig?.fillAutomaticallyAudioNotification == true) {
                if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE) {
                  if (msConfig?.playerType == MediastreamPlayerConfig.PlayerType.AUDIO) {
                    if (data != null && data.length() > 0) {

                      msMiniPlayerConfig?.songName = data.optString("song", null) ?: msConfig?.notificationSongName ?: ""
                      msMiniPlayerConfig?.description = data.optString("artist", null) ?: msConfig?.notificationDescription ?: ""
                      msMiniPlayerConfig?.imageUrl = data.optString("poster", null) ?: msConfig?.notificationImageUrl ?: ""

                    } else {
                      msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
                      msMiniPlayerConfig?.description = msConfig?.notificationDescription ?: ""
                      msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
                    }
                  } else {
                    msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
                    msMiniPlayerConfig?.description = msConfig?.notificationDescription ?: ""
                    msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
                  }
                } else {
                  msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
                  msMiniPlayerConfig?.description = msConfig?.notificationDescription ?: ""
                  msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
                }
              } else {
                msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
                msMiniPlayerConfig?.description = msConfig?.notificationDescription ?: ""
                msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
              }
              // Color and icon are copied from the config on every path, so the refresh below
              // applies them.
              msMiniPlayerConfig?.color = msConfig!!.notificationColor
              msMiniPlayerConfig?.imageIconUrl = msConfig!!.notificationIconUrl

              updateContent()
            }

            override fun onDismissButton() {

            }

            override fun onPlayerReload() {

            }

            override fun nextEpisodeIncoming(nextEpisodeId: String) {
              // Passes the upcoming episode id on to the caller's callback.
              msPlayerCallback?.nextEpisodeIncoming(nextEpisodeId)
            }

            override fun nextEpisodeLoadRequested(nextEpisodeId: String) {
              super.nextEpisodeLoadRequested(nextEpisodeId)
            }

          })

        } else if(intent.action == (packageName + ".action.stopforeground")) {
          // The stop action ends the foreground state and the service.
          stopForeground(true)
          stopSelf()
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error onStartCommand: ${e.message}")
      return Service.START_NOT_STICKY
    }


    // START_STICKY asks the system to recreate the service after it is killed; that restart
    // arrives with a null intent.
    return START_STICKY
  }

  /**
   * Replaces the mini-player config outright and rebuilds the notification from it.
   */
  fun overrideCurrentMiniPlayerConfig(config: MediastreamMiniPlayerConfig) {
    msMiniPlayerConfig = config
    updateContent()
  }

  @OptIn(UnstableApi::class)
  private fun updateContent() {
      Log.w(TAG, "msMiniPlayerConfig?.imageUrl: ${msMiniPlayerConfig?.imageUrl}")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (::mediaSession.isInitialized) {
          playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken)
        }
      }
      if (msConfig?.notificationColor != -1) {
        playerNotificationManager.setColorized(true)
        msMiniPlayerConfig?.let {
          playerNotificationManager.setColor(it.color)
        }
      }
      msConfig?.let {
        playerNotificationManager.setSmallIcon(it.notificationIconUrl)
      }
      playerNotificationManager.invalidate()

  }

  override fun onDestroy() {
    super.onDestroy()
    Log.w(TAG, "onDestroy")
    // Unregistering is guarded by isReceiverRegistered, so this is harmless after onTaskRemoved
    // has already done it.
    unregisterReceiver()
    isReceiverRegistered = false
    // Detaching the player takes the media notification down; else releasing the player posts it again.
    if (::playerNotificationManager.isInitialized) playerNotificationManager.setPlayer(null)
    // The player is released only after the notification has been detached from it.
    msPlayer?.get()?.releasePlayer()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (::mediaSession.isInitialized) {
        mediaSession.isActive = false
        mediaSession.release()
      }
    }
    // Clearing the shared fields drops references to the context, views and callback. A later
    // service instance then needs a fresh initializeService call.
    msContext = null
    msConfig = null
    msContainer = null
    msMiniPlayerConfig = null
    msPlayerCallback = null
    msPlayer = null
    stopForeground(true)
    stopSelf()

  }

  private fun unregisterReceiver() {
    if(isReceiverRegistered) {
      unregisterReceiver(myBroadCastReceiver)
      isReceiverRegistered = false
    }
  }

  companion object {
    @OptIn(UnstableApi::class)
    val intentFilter = IntentFilter().apply {
      addAction(PlayerNotificationManager.ACTION_NEXT)
      addAction(PlayerNotificationManager.ACTION_PREVIOUS)
    }
    /**
     * Shared by the initializeService caller, the service instance and NotificationReceiver. Weak
     * references keep these fields from holding the player, context and views reachable on their
     * own.
     */
    private var msPlayer: WeakReference<MediastreamPlayer>? = null
    private var msContext: WeakReference<Context>? = null
    private var msActivity: WeakReference<Activity>? = null
    private var msConfig: MediastreamPlayerConfig? = null
    private var msContainer: WeakReference<FrameLayout>? = null
    private var msPlayerContainer: WeakReference<FrameLayout>? = null
    private var msMiniPlayerConfig: MediastreamMiniPlayerConfig? = null
    private var msTrackEnable = false
    private var msAccountId = ""
    private var msPlayerCallback: MediastreamPlayerCallback? = null

    /**
     * Must run before the service starts, because onCreate builds the player only from these
     * fields.
     */
    fun initializeService(context: Context, activity: Activity, config: MediastreamPlayerConfig, container: FrameLayout,
                          playerContainer: FrameLayout, miniPlayerConfig: MediastreamMiniPlayerConfig,
                          trackEnable: Boolean, accountId: String, playerCallback: MediastreamPlayerCallback) {
      msContext = WeakReference(context)
      msActivity = WeakReference(activity)
      msConfig = config
      msContainer = WeakReference(container)
      msPlayerContainer = WeakReference(playerContainer)
      msMiniPlayerConfig = miniPlayerConfig
      msTrackEnable = trackEnable
      msAccountId = accountId
      msPlayerCallback = playerCallback
    }

    fun getMsPlayer(): MediastreamPlayer?{
      return msPlayer?.get()
    }

    class NotificationReceiver : BroadcastReceiver() {
      @OptIn(UnstableApi::class)
      override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or an unlisted action maps to "", which matches no branch and does
        // nothing.
        val action = intent?.action ?: ""
        when (action) {
          PlayerNotificationManager.ACTION_NEXT -> {
            // Next always calls next(), and also calls handleNextButtonClick when setStateNext is
            // true.
            msPlayer?.get()?.next()
            if(msMiniPlayerConfig?.setStateNext == true) {
              msPlayer?.get()?.handleNextButtonClick()
            }
          }
          PlayerNotificationManager.ACTION_PREVIOUS -> {
            // Previous always calls previous(), but calls playPrev only when both
            // loadNextAutomatically and setStatePrev are true.
            msPlayer?.get()?.previous()
            if(msConfig?.loadNextAutomatically == true) {
              if(msMiniPlayerConfig?.setStatePrev == true) {
                msPlayer?.get()?.playPrev()
              }
            }
          }
        }
      }
    }
  }

  fun changeSpeed(playbackSpeed: Float) {
    // Does nothing when there is no player.
    msPlayer?.get()?.changeSpeed(playbackSpeed)
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
    // Runs when the app's task is swiped away. The service stops, and unregistering now makes the
    // later call in onDestroy a no-op.
    stopSelf()
    unregisterReceiver()
  }
}
