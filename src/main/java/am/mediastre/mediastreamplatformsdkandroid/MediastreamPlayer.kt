/*
 * Drives one media playback inside an app's view. The constructor picks or inflates a PlayerView,
 * builds an ExoPlayer through initExoplayer and launches the first setup on a main-thread
 * coroutine scope. A config with src plays that URL directly; otherwise getMediaInfo fetches the
 * platform's JSON, picks a source, probes subtitles and may request a DAI stream, after which
 * CreateMediaItem and preparePlayer queue the item, lay out the controls and start analytics. The
 * listener built by playerListener turns ExoPlayer events into callback calls and collector,
 * Konodrac and comScore reports, using shared flags (isFromSeek, dontSendPlayAtFirst,
 * stoppedForBuffering) to tell real plays from resumes. reloadPlayer and releasePlayer tear down
 * per-media state through stopMedia, and every callback loop walks a copy of msCallbacks, so a
 * callback may add or remove callbacks while being called.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.analytics.comscore.ComscoreAnalyticsManager
import am.mediastre.mediastreamplatformsdkandroid.analytics.konodrac.KonodracAnalyticsManager
import am.mediastre.mediastreamplatformsdkandroid.databinding.CastOverlayScreenBinding
import am.mediastre.mediastreamplatformsdkandroid.databinding.DaiClickerBinding
import am.mediastre.mediastreamplatformsdkandroid.databinding.LogoLayoutBinding
import am.mediastre.mediastreamplatformsdkandroid.databinding.MediaroutebuttonBinding
import am.mediastre.mediastreamplatformsdkandroid.databinding.MessagesBinding
import am.mediastre.mediastreamplatformsdkandroid.databinding.NextEpisodeOverlayBinding
import am.mediastre.mediastreamplatformsdkandroid.databinding.PlayerViewLayoutBinding
import am.mediastre.mediastreamplatformsdkandroid.databinding.PlayerViewLayoutSurfaceBinding
import am.mediastre.mediastreamplatformsdkandroid.databinding.ProgressBarLayoutBinding
import am.mediastre.mediastreamplatformsdkandroid.databinding.ViewZoomLevelOverlayBinding
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.LogoPosition
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.ReelsV2Handler
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.buildReelsQueryString
import am.mediastre.mediastreamplatformsdkandroid.utils.MediastreamTimeBar
import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import am.mediastre.mediastreamplatformsdkandroid.utils.isDeviceTV
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.session.MediaController
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton
import com.bumptech.glide.Glide
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata as CastMediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import itg.ITGComponent
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookieStore
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.TimerTask
import java.util.UUID

/**
 * The SDK's player: builds an ExoPlayer inside the given view, fetches the media config of
 * config.id from the platform (or plays config.src directly), prepares it and reports its events
 * to every added MediastreamPlayerCallback.
 */
@UnstableApi
class MediastreamPlayer @JvmOverloads constructor(
    val context: Context,
    config: MediastreamPlayerConfig,
    private val container: FrameLayout?,
    playerView: FrameLayout,
    private var miniPlayerConfig: MediastreamMiniPlayerConfig? = null,
    internal val isFromSyncService: Boolean = false
) {
    internal val TAG = "MediastreamPlayer"
    internal val TAGDEBUG = "MP-Debug"

    /**
     * Base URLs of the live-audio now-playing service: the song file and the cropped posters.
     */
    enum class StaticUrl(private val url: String) {
        DEV("https://develop.static.videohost.example"),
        PRODUCTION("https://static.videohost.example");

        /**
         * toString passes the base through Util.platformUrl, so code that builds strings from
         * these constants gets that function's result rather than the literal.
         */
        override fun toString(): String = Util.platformUrl(url)
    }

    /**
     * Same pattern as StaticUrl for the poster-crop host; the DEV and PRODUCTION names match
     * MediastreamPlayerConfig.Environment.
     */
    enum class NowPlayingCropUrl(private val url: String) {
        DEV("https://develop.crop.videohost.example"),
        PRODUCTION("https://crop.videohost.example");

        override fun toString(): String = Util.platformUrl(url)
    }

    /**
     * What the media config of the platform resolves to for playback.
     */
    class MediaInfoConfig(
        var title: String? = null,
        var url: String? = null,
        var hostname: String? = null,
        var adUrl: String? = null,
        var errorMessage: String? = null,
        var embedErrors: JSONObject? = null,
        var showTitle: Boolean = false,
        var subtitlesTracks: ArrayList<MediaItem.SubtitleConfiguration> = ArrayList(),
        var error: Throwable? = null,
        var google_dai_assetKey: String? = null,
        var google_dai_assetKey_dash: String? = null,
        var video_id: String? = null,
        var source_id: String? = null
    )

    /**
     * Builds the periodic task that tracks the current time; the timer needs a new TimerTask on
     * every start.
     */
    inner class GetCurrentTimeTask : MediastreamICustomTaskFactory {
        /**
         * Kept on the factory rather than on each task: getNewTask hands this instance to every
         * new PeriodicTimerTask, so these values carry over when the timer is stopped and
         * restarted.
         */
        var lastLoggedSecond: Long = -1
        var lastNegativePositionTime: Long = 0
        var negativePositionRecoveryAttempted = false

        /**
         * Each call gives a new task bound to this player and this factory; a java.util.TimerTask
         * can be scheduled only once.
         */
        override fun getNewTask(): TimerTask = PeriodicTimerTask(this@MediastreamPlayer, this)
    }

    /**
     * Live DVR state: whether playback left the live edge, and the length of the window that the
     * time bar shows for a live stream.
     */
    class DvrStateManager {
        var isDvrMode = false
        /**
         * 0 means not yet known: onTimelineChanged fills it only while it is still <= 0, and
         * customizePlayerView overwrites it for DVR-configured live media. enableDvrMode rounds it
         * up to whole hours, e.g. 5_400_000 ms (90 min) gives (5_400_000 + 3_599_999) / 3_600_000
         * = 2.
         */
        var fictitiousTimelineDuration: Long = 0
    }

    /**
     * While a TV seek is pending the time bar is not moved by position updates.
     */
    class TimelineUIHelper {
        var isTvDebounceActive = false
            private set

        /**
         * The only writer, since the setter of isTvDebounceActive is private.
         */
        fun setTvDebounceActive(active: Boolean) {
            isTvDebounceActive = active
        }
    }

    class NextEpisodeUI {
        /**
         * Null whenever no overlay is installed: setupNextEpisodeOverlay clears it for each media,
         * and the watch-credits tap drops it, after which checkNextEpisodePosition shows nothing
         * for the rest of that episode.
         */
        var overlay: NextEpisodeOverlayBinding? = null
    }

    // Player state
    var msPlayer: ExoPlayer? = null
    /**
     * Non-null only while the SSAI preroll plays; endPrerollForSsai reads it as the sign that the
     * preroll hasn't ended, so the ad event and the ad error can both post an end without starting
     * the stream twice.
     */
    internal var prerollPlayerForSsai: ExoPlayer? = null
    /**
     * msConfig and currentMediaConfig start as the constructor's config, and setup, updateMsConfig
     * and reloadPlayer set both to the same value. msConfig feeds the player's settings;
     * currentMediaConfig is read by the end and error handling, the next-episode logic and
     * isVodCase.
     */
    var msConfig: MediastreamPlayerConfig? = config
    internal var currentMediaConfig: MediastreamPlayerConfig? = config
    /**
     * The platform's parsed media config; null for a src playback and before the first fetch.
     * Reels, next and previous, the logo, analytics and the PiP default all read it.
     */
    var mediaInfo: ConfigMain? = null
    /**
     * Replaced for each media; when getMediaInfo returns null, checkAndPreparePlayer puts in one
     * that carries only a localized errorMessage.
     */
    internal var mediaInfoConfig = MediaInfoConfig()
    /**
     * The resolved config of the media being played; preparePlayer reads its adUrl to choose the
     * SSAI preroll. A src playback sets it together with mediaInfoConfig.
     */
    internal var internalMediaInfoConfig: MediaInfoConfig? = null
    /**
     * Built by CreateMediaItem; preparePlayer does nothing without it, and loadOnReceiver sends
     * its URI to the cast receiver.
     */
    internal var msMediaItem: MediaItem? = null
    /**
     * Callbacks run in registration order; addPlayerCallback skips a callback that is already in
     * the list.
     */
    val msCallbacks: MutableList<MediastreamPlayerCallback> = ArrayList()
    var msplayerView: PlayerView? = null
    internal val msContextWithoutLocale: Context? = context
    /**
     * Context whose resources follow config.language rather than the device locale; messages,
     * dialogs and the next-episode overlay take their strings from it. setup rebuilds it for each
     * config.
     */
    internal var msContext: Context? = localizedContext(config.language)
    internal val playerContext: Context? = context
    /**
     * SupervisorJob: a failing child (setup, metadata poll, controller hide) doesn't cancel its
     * siblings or the scope. On Dispatchers.Main, launched blocks may touch views;
     * MediastreamExceptionHandler catches failures of children launched without their own handler.
     */
    internal val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main + MediastreamExceptionHandler())
    /**
     * Null unless the process-wide default CookieHandler is a java.net.CookieManager.
     */
    internal val cookieStore: CookieStore? = (CookieHandler.getDefault() as? CookieManager)?.cookieStore
    internal var reelsHandler: ReelsV2Handler? = null
    internal var collector: MediastreamPlayerCollector? = null
    internal var konodracAnalytics: KonodracAnalyticsManager? = null
    private var comscoreAnalytics: ComscoreAnalyticsManager? = null
    internal val dvrStateManager = DvrStateManager()
    internal val timelineUIHelper = TimelineUIHelper()
    internal val nextEpisodeUI = NextEpisodeUI()
    internal var mITGComponent: ITGComponent? = null
    /**
     * Main-looper handler: the SSAI ad listeners and runOnUiThread post through it.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal var hideControllerJob: Job? = null
    internal val period = Timeline.Period()

    /**
     * Recomputed on every read, so a setup with another environment changes the host; with no
     * config it uses PRODUCTION.
     */
    internal val EMBED_HOST: String
        get() = Util.platformUrl((msConfig?.environment ?: MediastreamPlayerConfig.Environment.PRODUCTION).url)
    /**
     * Precedence: the explicit IMA PPID, then one found in the ad tag parameters, then customerID;
     * null when all three are absent.
     */
    internal val PPID: String?
        get() = msConfig?.googleImaPpid ?: msConfig?.getPPIDFromAdTagParameters() ?: msConfig?.customerID

    // Playback and analytics values
    internal var isNextOverlayVisible = false
    /**
     * True until the first preparePlayer completes; reloadPlayer also clears it.
     */
    internal var isFirstInitialization = true
    internal var sessionBrightness: Float? = null
    internal var sessionVolume: Float? = null
    /**
     * Kept by the client-side ad listener: STARTED sets it, any later event keeps it until
     * CONTENT_RESUME_REQUESTED, e.g. STARTED gives true, FIRST_QUARTILE keeps true,
     * CONTENT_RESUME_REQUESTED gives false. releasePrerollPlayerForSsai also clears it.
     */
    internal var isAdPlaying = false
    internal var isPlaying = false
    internal var isBuffering = false
    /**
     * Set by onPositionDiscontinuity on a seek, so the next onIsPlayingChanged(true) records no
     * new play event; cleared there.
     */
    internal var isFromSeek = false
    /**
     * While set, the next play sends no play event to the collector; preparePlayer resets it to
     * false for every media.
     */
    internal var dontSendPlayAtFirst = false
    /**
     * True when playback stopped because the player started buffering with playWhenReady still on.
     * The next play then sends neither the collector's play event nor Konodrac's notifyPlay, so a
     * rebuffer doesn't count as a new play.
     */
    private var stoppedForBuffering = false
    /**
     * Position from the last getCurrentPosition call, clamped to >= 0; the collector's play event
     * reports it.
     */
    internal var fixedCurrentTime: Long = 0
    internal var playerCurrentTime: Long = 0
    /**
     * Null until the first play of each media; preparePlayer resets it.
     */
    internal var previousCurrentTime: Long? = null
    /**
     * Wall-clock ms at which the last STATE_BUFFERING began.
     */
    internal var bufferingInit: Long = 0
    internal var resolution: String? = null
    internal var screenResolution: String? = null
    /**
     * Bitrate of the last selected track with a known bitrate, set by onTracksChanged.
     */
    internal var bitrate: Int? = null
    /**
     * The bandwidth meter's estimate, refreshed on every buffered-duration sample of the load
     * control.
     */
    internal var bandwidth: Long? = null
    /**
     * pbId, sId and uId come from the platform response's MDSTRMPID, MDSTRMSID and MDSTRMUID; sId
     * keeps its random UUID when the response has none, and a src playback clears pbId.
     */
    internal var pbId: String? = null
    internal var sId: String? = null
    internal var uId: String? = null
    /**
     * Errors waiting for a callback; deliverPendingErrors sends them once a callback is registered
     * and then clears them.
     */
    internal var pendingError: String? = null
    internal var pendigEmbedError: JSONObject? = null
    internal var mediaTitle: String? = null
    internal var lastFetchedSongCode: String? = null

    private var trackSelector: DefaultTrackSelector? = null
    /**
     * One meter shared by the ExoPlayer and the load-control sampler, so bandwidth reads the
     * estimate the player itself uses; built on its first use in initExoplayer.
     */
    private val bandwidthMeter by lazy { DefaultBandwidthMeter.Builder(context).build() }
    private var mediaSourceFactory: CustomMediaSourceFactory? = null
    /**
     * Kept so playerListener can remove the previous listener before adding a new one; without
     * that, each setup would add another listener and every event would reach the callbacks
     * several times.
     */
    private var playerEventsListener: Player.Listener? = null
    private var normalButtonsListener: Player.Listener? = null
    /**
     * Ticks every 1000 ms while playing; onIsPlayingChanged starts it and every stop path ends it.
     */
    private val currentTimeTimer = MediastreamCustomTimer(GetCurrentTimeTask(), true, 1000)
    /**
     * The live-audio metadata poll; cancelled before a new poll starts and by stopMedia.
     */
    private var metadataJob: Job? = null
    /**
     * Whichever IMA loader is current: the client-side one from adsMediaSource or the SSAI preroll
     * one; releaseAdsLoader detaches and frees it.
     */
    private var adsLoader: ImaAdsLoader? = null
    /**
     * Exists only once resolveGoogleDaiFromMediaInfoConfig has pointed the media at the DAI
     * manifest; its presence, with an ad URL, selects the SSAI preroll in preparePlayer.
     */
    private var daiController: MediastreamDAIController? = null
    /**
     * Set by requestDaiStream when the proxy answers; while it is non-null CreateMediaItem adds no
     * client-side ads.
     */
    private var daiConfig: MediastreamDAIConfig? = null
    private var progressBar: ProgressBarLayoutBinding? = null
    private var daiClicker: DaiClickerBinding? = null
    private var logoBinding: LogoLayoutBinding? = null
    private var mediaRouteButton: MediaRouteButton? = null
    private var castOverlay: CastOverlayScreenBinding? = null
    private var castSession: CastSession? = null
    private var zoomListener: PlayerZoomGestureListener? = null
    private var pip: MediastreamPlayerPip? = null
    private var isFullscreen = false
    /**
     * Width and height of the fullscreen target's layout params before entry, restored on exit;
     * null when the view had no layout params.
     */
    private var layoutParamsBeforeFullscreen: Pair<Int, Int>? = null
    /**
     * Set by setup and cleared by the first STATE_READY; at 0 no load is being timed, so a READY
     * after a later rebuffer sends no load event.
     */
    private var loadStartTime = 0L

    /**
     * Picture-in-picture when the app's screen goes to the background while the media plays, if
     * config.pip (or, left at NONE, the media config) allows it.
     */
    private val pipLifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            // Identity check: only the pause of the activity that is this player's own context
            // triggers PiP; other activities of the app are ignored.
            if (activity === context) enterPictureInPictureIfAllowed(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Order matters: the view must exist before the progress bar is inflated into it and before
     * initExoplayer attaches the player to it. The setup coroutine is launched last and,
     * dispatched on Dispatchers.Main, runs only after the constructor returns.
     */
    init {
        // View choice: config.customPlayerView, else playerView when it already is a PlayerView,
        // else an SDK layout inflated into playerView, the surface variant when drmData is set.
        msplayerView = config.customPlayerView ?: playerView as? PlayerView ?: run {
            val inflater = LayoutInflater.from(context)
            if (config.drmData != null) {
                PlayerViewLayoutSurfaceBinding.inflate(inflater, playerView, true).playerView
            } else {
                PlayerViewLayoutBinding.inflate(inflater, playerView, true).playerView
            }
        }
        // A fresh session id per player; getMediaInfo replaces it with the platform's MDSTRMSID
        // when the response carries one.
        sId = UUID.randomUUID().toString()
        val metrics = context.resources.displayMetrics
        // Screen size in pixels in the current orientation, e.g. "1080x2400".
        screenResolution = "${metrics.widthPixels}x${metrics.heightPixels}"
        msplayerView?.let { view ->
            progressBar = ProgressBarLayoutBinding.inflate(LayoutInflater.from(context), view, true)
        }
        initExoplayer()
        // Runs before any callback can be registered, so this entry's onFullscreen reaches none.
        if (config.initPlayerOnFullScreenMode) enterFullscreen()
        (context as? Activity)?.application?.registerActivityLifecycleCallbacks(pipLifecycle)
        // Passes false where setup passes true, and unlike setup it sets no loadStartTime, so this
        // first load is not timed.
        coroutineScope.launch(InitialSetupExceptionHandler()) { setupAfterSetupCheck(false) }
    }

    /**
     * Builds a configuration context with the language's locale and leaves the device's
     * configuration unchanged; strings loaded through it come from that language's resources.
     */
    private fun localizedContext(language: MediastreamPlayerConfig.Language): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language.code))
        return context.createConfigurationContext(configuration)
    }

    /**
     * Builds the ExoPlayer with the SDK's load control, media source factory (DRM and subtitle
     * parser) and track selector, and shows it in the player view.
     */
    internal fun initExoplayer() {
        // A new selector for each ExoPlayer; the settings dialogs receive this instance, so
        // choices made there apply to this player.
        val selector = DefaultTrackSelector(context)
        trackSelector = selector
        // The DRM supplier is a lambda that reads msConfig whenever a source is built, so a later
        // setup with other DRM data applies without rebuilding the factory.
        val sourceFactory = CustomMediaSourceFactory(
            context,
            drmConfigurationSupplier = { drmConfiguration(msConfig) }
        )
        mediaSourceFactory = sourceFactory
        val loadControl = MediastreamPlayerLoadControl(object : MediastreamPlayerLoadControl.EventListener {
            override fun onBufferedDurationSample(bufferedDurationUs: Long) {
                // Each buffered-duration sample only refreshes bandwidth from the meter's
                // estimate.
                bandwidth = bandwidthMeter.bitrateEstimate
            }
        }, mainHandler)
        msPlayer = ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(sourceFactory)
            .setTrackSelector(selector)
            .setBandwidthMeter(bandwidthMeter)
            .build()
        // The view shows this player; the SSAI preroll swaps it out for a while and playSsaiStream
        // puts it back.
        msplayerView?.player = msPlayer
        // From the constructor msConfig is already set, so the events listener exists before any
        // media is queued.
        msConfig?.let { playerListener(it) }
    }

    /**
     * Widevine only; null without drmData, so media without DRM carry no DRM configuration.
     */
    private fun drmConfiguration(config: MediastreamPlayerConfig?): MediaItem.DrmConfiguration? {
        val drmData = config?.drmData ?: return null
        return MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
            .setLicenseUri(drmData.drmUrl)
            .setLicenseRequestHeaders(drmData.drmHeaders)
            .build()
    }

    /**
     * Starts loading the media of config; with retry the previous items are cleared first.
     */
    fun setup(config: MediastreamPlayerConfig, isRetry: Boolean) {
        msConfig = config
        currentMediaConfig = config
        msContext = localizedContext(config.language)
        // On retry the old item is dropped at once, before the new setup coroutine runs.
        if (isRetry) msPlayer?.clearMediaItems()
        // Starts the load timing: the first STATE_READY after this reports the elapsed ms, e.g.
        // READY 1800 ms later records a load of 1800.
        loadStartTime = System.currentTimeMillis()
        // Exceptions thrown by the setup step land in the catch and are reported; the handler sees
        // only what escapes it.
        coroutineScope.launch(SetupExceptionHandler()) {
            try {
                setupAfterSetupCheck(true)
            } catch (e: Exception) {
                reportSetupConfigError(e)
            }
        }
    }

    /**
     * Takes one of three paths: a non-empty src plays directly with no platform call; a media
     * config with reels hands playback to a ReelsV2Handler when a container exists; anything else
     * goes through checkAndPreparePlayerStep. Any exception on the way is reported through
     * reportSetupConfigError.
     */
    internal suspend fun checkAndPreparePlayer(config: MediastreamPlayerConfig) {
        try {
            setProgressBarVisibility(true)
            // Cleared so the factory builds a source for the new item instead of reusing a cached
            // one.
            mediaSourceFactory?.clearMediaItemCache()
            val localSource = config.src
            if (!localSource.isNullOrEmpty()) {
                // Cleared so the previous media's platform data (next, reels, logo) doesn't apply
                // to a local URL; startAnalytics then returns early and starts no tracker.
                mediaInfo = null
                pbId = null
                mediaInfoConfig = MediaInfoConfig(url = localSource, hostname = Uri.parse(localSource).host)
                // Recorded as the final playable URL, which the SSAI preroll uses as its content
                // URI.
                addVideoUrl(localSource)
                msMediaItem = CreateMediaItem(config, mediaInfoConfig)
                setAudioManager(config)
                internalMediaInfoConfig = mediaInfoConfig
                // Raised before the player is prepared, so callbacks hear of the local source
                // before any readiness event.
                msCallbacks.toList().forEach { it.onLocalSourceAdded() }
                preparePlayer(config)
                return
            }
            // A null result becomes a config with only a localized errorMessage; getMediaInfo's
            // own failures come back with error set instead.
            mediaInfoConfig = getMediaInfo(config) ?: MediaInfoConfig(
                errorMessage = msContext?.getString(R.string.error_processing_request)
            )
            val info = mediaInfo
            // Reels need the container as their host; without one the media falls through to
            // normal playback.
            if (info?.player?.reels != null && container != null) {
                // The previous handler is released before a new one replaces it.
                reelsHandler?.release()
                reelsHandler = ReelsV2Handler(context, this)
                activateReels(info, container)
                hideProgressBarAfterReels()
                return
            }
            checkAndPreparePlayerStep(config)
            hideProgressBar()
        } catch (e: Exception) {
            reportSetupConfigError(e)
        }
    }

    /**
     * Fetches the media config of config.id and resolves what to play: the source of the
     * configured format, its ads, DAI keys and the side-loaded subtitles that pass validation.
     */
    suspend fun getMediaInfo(config: MediastreamPlayerConfig): MediaInfoConfig? {
        val query = listOfNotNull(
            config.playerId?.let { "player=$it" },
            config.accessToken?.let { "access_token=$it" }
        ).joinToString("&")
        // The path is the type, then the id with .json, e.g. id abc with playerId p and
        // accessToken t ends in /abc.json?player=p&access_token=t; with neither, no query is
        // added.
        val url = "$EMBED_HOST/${config.type}/${config.id}.json" + if (query.isEmpty()) "" else "?$query"
        // Result parts: success flag, parsed media config, and the raw message or body of the
        // reply.
        val (success, info, message) = getMediaInfoFromAPI(config, url)
        if (!success || info == null) {
            // When the failure body is JSON, its message and errors fields are used; otherwise, or
            // when message is empty, the raw text becomes the exception's message.
            val body = try { JSONObject(message) } catch (e: Exception) { null }
            return MediaInfoConfig(
                error = Exception(body?.optString("message")?.takeIf { it.isNotEmpty() } ?: message),
                embedErrors = body?.optJSONObject("errors")
            )
        }
        mediaInfo = info
        pbId = info.MDSTRMPID
        sId = info.MDSTRMSID ?: sId
        uId = info.MDSTRMUID
        mediaTitle = info.title
        // Format precedence: the playlist format, then videoFormat, then mp3 for audio players or
        // hls for others, each only if srcList has that key.
        val format = config.playlistVideoFormat?.toString()?.takeIf { info.srcList.containsKey(it) }
            ?: config.videoFormat.toString().takeIf { info.srcList.containsKey(it) }
            ?: (if (config.playerType == MediastreamPlayerConfig.PlayerType.AUDIO) "mp3" else "hls").takeIf { info.srcList.containsKey(it) }
        // With no matching format the first entry of srcList is taken; an empty srcList leaves
        // source null.
        val source = format?.let { info.srcList[it] } ?: info.srcList.values.firstOrNull()
        val result = MediaInfoConfig(
            title = info.title,
            url = source?.let { it + buildReelsQueryString(context, info, config).let { query -> if ('?' in it) "&" + query.drop(1) else query } },
            hostname = source?.let { Uri.parse(it).host },
            adUrl = config.adURL ?: info.ads?.map?.takeIf { it.isNotEmpty() },
            showTitle = info.show_title,
            google_dai_assetKey = info.ad_insertion_google?.asset_key?.takeIf { info.ad_insertion_google.enabled },
            google_dai_assetKey_dash = info.ad_insertion_google?.asset_key_dash?.takeIf { info.ad_insertion_google.enabled },
            video_id = info.ad_insertion_google?.video_id?.takeIf { info.ad_insertion_google.enabled },
            source_id = info.ad_insertion_google?.source_id?.takeIf { info.ad_insertion_google.enabled }
        )
        // A response without a playable source still returns a config, marked with a localized
        // error.
        if (source == null) result.errorMessage = msContext?.getString(R.string.error_processing_request)
        // Each subtitle file is probed first as WebVTT, then as SSA, one file after another; a
        // file that passes neither is dropped.
        info.subtitles?.forEach { subtitle ->
            val uri = Uri.parse(subtitle.file)
            val mimeType = when {
                IsValidWebVttTask(uri, this).invoke() -> MimeTypes.TEXT_VTT
                isValidSSA(uri) -> MimeTypes.TEXT_SSA
                else -> null
            }
            if (mimeType != null) {
                result.subtitlesTracks.add(
                    MediaItem.SubtitleConfiguration.Builder(uri)
                        .setMimeType(mimeType)
                        .setLanguage(subtitle.language)
                        .setLabel(subtitle.language_name)
                        .setSelectionFlags(if (config.showSubtitles == MediastreamPlayerConfig.FlagStatus.ENABLE) C.SELECTION_FLAG_DEFAULT else 0)
                        .build()
                )
            }
        }
        // A DAI stream is requested for a live asset key (HLS or DASH) or for a VOD pair of source
        // and video ids, both non-empty.
        if (result.google_dai_assetKey != null || result.google_dai_assetKey_dash != null ||
            (!result.source_id.isNullOrEmpty() && !result.video_id.isNullOrEmpty())
        ) {
            // On failure daiConfig stays unset, so playback goes on with the regular source and
            // client-side ads.
            requestDaiStream(result, config)
        }
        return result
    }

    /**
     * Asks the DAI proxy for a stream of the media's asset (live) or source and video (VOD).
     */
    private suspend fun requestDaiStream(info: MediaInfoConfig, config: MediastreamPlayerConfig) {
        // DEV only for a DEV player; any other environment maps to PRODUCTION.
        val environment = if (config.environment == MediastreamPlayerConfig.Environment.DEV) {
            MediastreamDAIConfig.Environment.DEV
        } else {
            MediastreamDAIConfig.Environment.PRODUCTION
        }
        // The platform name goes to ensureDAITagParamsFallback before adTagParametersForDAI is
        // read below.
        config.ensureDAITagParamsFallback(if (context.isDeviceTV()) "androidtv" else "android")
        // Path choice: the DASH key when the player asks for DASH, else the HLS key, else the DASH
        // key, else VOD; e.g. both keys with a non-DASH format pick the HLS event path.
        val path = when {
            info.google_dai_assetKey_dash != null && config.videoFormat == MediastreamPlayerConfig.AudioVideoFormat.DASH ->
                "/linear/v1/dash/event/${info.google_dai_assetKey_dash}/stream"
            info.google_dai_assetKey != null -> "/linear/v1/hls/event/${info.google_dai_assetKey}/stream"
            info.google_dai_assetKey_dash != null -> "/linear/v1/dash/event/${info.google_dai_assetKey_dash}/stream"
            else -> "/ondemand/hls/content/${info.source_id}/vid/${info.video_id}/stream"
        }
        // Values are URI-encoded, keys are written as they are, e.g. a value "a b" becomes a%20b.
        val query = config.adTagParametersForDAI.entries.joinToString("&") { "${it.key.key}=${Uri.encode(it.value)}" }
        val manifestUrl = Util.platformUrl(environment.url) + path + if (query.isEmpty()) "" else "?$query"
        val (success, model, message) = getDaiConfigStep(manifestUrl)
        if (!success || model == null) {
            Log.e(TAG, "DAI stream request failed: $message")
            return
        }
        daiConfig = MediastreamDAIConfig().apply {
            assetKey = info.google_dai_assetKey ?: info.google_dai_assetKey_dash
            stream_id = model.stream_id
            stream_manifest = model.stream_manifest ?: model.hls_master_playlist
            media_verification_url = model.media_verification_url
            metadata_url = model.metadata_url
            session_update_url = model.session_update_url
            // Polls every 10 seconds when the proxy gives no frequency.
            polling_frequency = model.polling_frequency ?: 10
            this.environment = environment
            id = config.id
        }
    }

    /**
     * Points the media at the DAI stream that the proxy returned and starts its metadata poller.
     */
    internal fun resolveGoogleDaiFromMediaInfoConfig(info: MediaInfoConfig, config: MediastreamPlayerConfig) {
        // Nothing changes unless requestDaiStream succeeded and got a manifest.
        val dai = daiConfig ?: return
        if (dai.stream_manifest == null) return
        val controller = MediastreamDAIController(dai)
        controller.setMediastreamPlayer(this)
        val manifest = Util.platformUrl(controller.getFixedUrl(""))
        // The original URL's query, such as the reels parameters, is carried onto the manifest:
        // m?x=1 with a=1 gives m?x=1&a=1, and m gives m?a=1.
        val query = info.url?.substringAfter('?', "")?.takeIf { it.isNotEmpty() }
        info.url = if (query == null) manifest else manifest + (if (manifest.contains('?')) "&" else "?") + query
        daiController = controller
        // The poller starts before the item is prepared; stopMedia cancels the controller's scope.
        controller.startPoller()
        Log.w(TAGDEBUG, "DAI stream ${dai.stream_id} for ${config.id}")
    }

    internal fun addVideoUrl(url: String) {
        Util.finalPlayableVideoUrl = url
    }

    /**
     * Builds the media item of info: its URL, title and poster, side-loaded subtitles, client-side
     * ads and DRM. From Android Auto the URL also becomes the one the source factory plays.
     */
    fun CreateMediaItem(
        config: MediastreamPlayerConfig,
        info: MediaInfoConfig?,
        fromAuto: Boolean = false
    ): MediaItem? {
        // Without a URL there is no item, and preparePlayer then returns without playing.
        val url = info?.url ?: return null
        // Android Auto builds items outside checkAndPreparePlayer, so the cache clear and URL
        // record done there happen here.
        if (fromAuto) {
            mediaSourceFactory?.clearMediaItemCache()
            addVideoUrl(url)
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(info.title ?: miniPlayerConfig?.songName)
            .setArtist(miniPlayerConfig?.albumName?.takeIf { it.isNotEmpty() })
            .setArtworkUri((mediaInfo?.poster ?: config.notificationImageUrl).let { Uri.parse(it) })
            .setIsPlayable(true)
            .build()
        val builder = MediaItem.Builder()
            .setUri(url)
            .setMediaId(config.id ?: url)
            .setMediaMetadata(metadata)
            .setSubtitleConfigurations(info.subtitlesTracks)
        // MIME type from the URL text; a URL with neither extension is left to ExoPlayer's own
        // detection, and one containing both is treated as HLS.
        when {
            url.contains(".m3u8") -> builder.setMimeType(MimeTypes.APPLICATION_M3U8)
            url.contains(".mpd") -> builder.setMimeType(MimeTypes.APPLICATION_MPD)
        }
        drmConfiguration(config)?.let { builder.setDrmConfiguration(it) }
        val adUrl = info.adUrl
        // Client-side ads only when no DAI stream was set up; with DAI the ad tag serves the SSAI
        // preroll instead.
        if (adUrl != null && daiConfig == null) {
            val platform = if (context.isDeviceTV()) "androidtv" else "android"
            // Device ids are requested, then awaited, before the ad query string is built from
            // them.
            config.fetchDeviceIdsAsync(context)
            awaitDeviceIdsCache(config)
            // The query string is appended as returned; null appends nothing.
            val adTag = adUrl + (config.getAdQueryString(platform, adUrl) ?: "")
            builder.setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(adTag)).build())
        }
        return builder.build()
    }

    internal fun setAudioManager(config: MediastreamPlayerConfig) {
        val audio = config.playerType == MediastreamPlayerConfig.PlayerType.AUDIO
        // true hands audio focus to ExoPlayer, which pauses on focus loss; music content for audio
        // players, movie otherwise.
        msPlayer?.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(if (audio) C.AUDIO_CONTENT_TYPE_MUSIC else C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        )
    }

    /**
     * Hands the media item to the player (through the SSAI preroll first when there is one),
     * lays out the controls and starts the analytics of this media.
     */
    internal fun preparePlayer(config: MediastreamPlayerConfig) {
        // Order: listener, volume, repeat mode, item, controls, analytics, overlays, then prepare;
        // the item must be queued before prepare.
        val item = msMediaItem ?: return
        // A released player (null after releasePlayer) is rebuilt here.
        if (msPlayer == null) initExoplayer()
        val player = msPlayer ?: return
        // Replaces the previous listener, so the config that the listener captures is this
        // media's.
        playerListener(config)
        config.volume?.let { player.volume = it }
        // A volume the user set during the session overrides config.volume.
        sessionVolume?.let { player.volume = it }
        player.repeatMode = if (config.loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        // startAt is in seconds, e.g. 90 starts at 90_000 ms; 0 or less, as the -1 from loadMedia,
        // means the default position.
        val startPosition = if (config.startAt > 0) config.startAt * 1000L else C.TIME_UNSET
        val adsSource = adsMediaSource(item)
        // An ad source takes the start position too; without ads the two-argument setMediaItem is
        // used only for a real start position.
        when {
            adsSource != null -> player.setMediaSource(adsSource, startPosition)
            startPosition != C.TIME_UNSET -> player.setMediaItem(item, startPosition)
            else -> player.setMediaItem(item)
        }
        // Reset for each media, so flags left by the previous media don't hide the first play or
        // skip a Konodrac play.
        dontSendPlayAtFirst = false
        stoppedForBuffering = false
        previousCurrentTime = null
        customizePlayerView(config)
        startAnalytics(config)
        // The now-playing poll runs only for live audio with tryToGetMetadataFromLiveWhenAudio.
        if (config.type == MediastreamPlayerConfig.VideoTypes.LIVE &&
            config.playerType == MediastreamPlayerConfig.PlayerType.AUDIO &&
            config.tryToGetMetadataFromLiveWhenAudio
        ) {
            updateMetadataFromAPI()
        }
        setupNextEpisodeOverlay(config)
        showLogo()
        // SSAI path: the main player stays unprepared until the preroll ends and playSsaiStream
        // prepares it.
        if (daiController != null && internalMediaInfoConfig?.adUrl != null) {
            startPrerollForSsai(config)
        } else {
            player.playWhenReady = config.autoplay
            player.prepare()
        }
        // With a cast session active, the new media goes straight to the receiver and the local
        // player pauses.
        castSession?.let { showCastOverlay(it) }
        hideProgressBar()
        // Raised once the item is queued, before the player is necessarily ready.
        msCallbacks.toList().forEach { it.playerViewReady(msplayerView) }
        isFirstInitialization = false
    }

    /**
     * The content of item with its client-side ads, loaded by the IMA ads loader; null without an
     * ad tag.
     */
    private fun adsMediaSource(item: MediaItem): AdsMediaSource? {
        // The previous loader is released first, even when this item has no ads.
        releaseAdsLoader()
        val adsConfiguration = item.localConfiguration?.adsConfiguration ?: return null
        // The content source comes from the SDK's factory, so DRM and subtitle handling still
        // apply under the ads.
        val factory = mediaSourceFactory ?: return null
        val view = msplayerView ?: return null
        val loader = ImaAdsLoader.Builder(context)
            .setAdEventListener { event: AdEvent ->
                isAdPlaying = event.type == AdEvent.AdEventType.STARTED ||
                    (isAdPlaying && event.type != AdEvent.AdEventType.CONTENT_RESUME_REQUESTED)
                msCallbacks.toList().forEach { it.onAdEvents(event.type) }
            }
            .setAdErrorListener { event: AdErrorEvent ->
                msCallbacks.toList().forEach { it.onAdErrorEvent(event.error) }
            }
            .build()
        // The loader needs the player before it can insert ads into its playback.
        loader.setPlayer(msPlayer)
        adsLoader = loader
        // adsId falls back to the media id, so ad playback state is keyed per media; the ad
        // sources themselves use a plain DefaultMediaSourceFactory.
        return AdsMediaSource(
            factory.createMediaSource(item),
            DataSpec(adsConfiguration.adTagUri),
            adsConfiguration.adsId ?: item.mediaId,
            DefaultMediaSourceFactory(context),
            loader,
            view
        )
    }

    /**
     * Plays the ad of the media on its own player before the DAI stream starts; the stream takes
     * over when the content would resume or the ad fails.
     */
    private fun startPrerollForSsai(config: MediastreamPlayerConfig) {
        // Without an ad tag or a view, the DAI stream plays at once.
        val adTag = internalMediaInfoConfig?.adUrl ?: return playSsaiStream()
        val view = msplayerView ?: return playSsaiStream()
        val loader = ImaAdsLoader.Builder(context)
            .setAdEventListener { event: AdEvent ->
                msCallbacks.toList().forEach { it.onAdEvents(event.type) }
                // Posted rather than run inline, so the preroll player is released after the
                // loader's callback returns.
                if (event.type == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) mainHandler.post { endPrerollForSsai() }
            }
            .setAdErrorListener { event: AdErrorEvent ->
                msCallbacks.toList().forEach { it.onAdErrorEvent(event.error) }
                // A failed ad ends the preroll the same way, so the stream still plays.
                mainHandler.post { endPrerollForSsai() }
            }
            .build()
        adsLoader = loader
        // A separate player exists only for the ad; the loader inserts it before the content URI
        // set below.
        val preroll = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(context).setLocalAdInsertionComponents({ loader }, view))
            .build()
        loader.setPlayer(preroll)
        preroll.addListener(MediastreamPlayerPrerollListener(this))
        prerollPlayerForSsai = preroll
        // The view shows the preroll until playSsaiStream gives it the main player back.
        msplayerView?.player = preroll
        preroll.setMediaItem(
            MediaItem.Builder().setUri(Util.finalPlayableVideoUrl)
                .setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(adTag)).build())
                .build()
        )
        preroll.playWhenReady = config.autoplay
        preroll.prepare()
    }

    private fun endPrerollForSsai() {
        // Guards against both the resume event and an error posting an end.
        if (prerollPlayerForSsai == null) return
        releasePrerollPlayerForSsai()
        playSsaiStream()
    }

    internal fun releasePrerollPlayerForSsai() {
        prerollPlayerForSsai?.release()
        prerollPlayerForSsai = null
        isAdPlaying = false
    }

    /**
     * Starts the DAI stream on the main player, once the preroll is over.
     */
    internal fun playSsaiStream() {
        val player = msPlayer ?: return
        msplayerView?.player = player
        // Autoplay defaults to true when there is no config.
        player.playWhenReady = msConfig?.autoplay ?: true
        player.prepare()
    }

    /**
     * Attaches the listener that turns the ExoPlayer's events into the SDK's callbacks and
     * analytics; a previous one is removed first.
     */
    fun playerListener(config: MediastreamPlayerConfig) {
        val player = msPlayer ?: return
        playerEventsListener?.let { player.removeListener(it) }
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // Each buffering start records its time and opens a comScore buffer span that
                    // STATE_READY closes.
                    Player.STATE_BUFFERING -> {
                        isBuffering = true
                        bufferingInit = System.currentTimeMillis()
                        comscoreAnalytics?.notifyBufferStart()
                        msCallbacks.toList().forEach { it.onBuffering() }
                    }
                    Player.STATE_READY -> {
                        if (isBuffering) comscoreAnalytics?.notifyBufferStop()
                        isBuffering = false
                        // Only the first READY after setup reports load time; zeroing
                        // loadStartTime blocks repeats, e.g. setup at 10_000 and READY at 12_500
                        // sends 2500.
                        if (loadStartTime > 0) {
                            collector?.addPlayerLoadEvent(System.currentTimeMillis() - loadStartTime)
                            konodracAnalytics?.notifyMediaLoaded(player.currentPosition / 1000.0)
                            loadStartTime = 0
                        }
                        msCallbacks.toList().forEach { it.onReady() }
                    }
                    Player.STATE_ENDED -> {
                        isBuffering = false
                        collector?.addPlayingEvent(playerCurrentTime, MediastreamPlayerCollector.EventName.ENDED)
                        konodracAnalytics?.notifyEndPlay(player.currentPosition / 1000.0)
                        comscoreAnalytics?.notifyEnd()
                        msCallbacks.toList().forEach { it.onEnd() }
                        // Advances at the end when auto-advance is on and a next id exists in the
                        // media config or in nextEpisodeId.
                        if (currentMediaConfig?.loadNextAutomatically == true && nextMediaId() != null) {
                            loadNextEpisode()
                        }
                    }
                    else -> {}
                }
            }

            override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                // The screen stays on only while the media plays.
                msplayerView?.keepScreenOn = isPlayingNow
                isPlaying = isPlayingNow
                val position = getCurrentPosition()
                if (isPlayingNow) {
                    msCallbacks.toList().forEach { it.onPlay() }
                    // Restarted on every play, whatever state the timer was in.
                    stopStreamCurrentTime()
                    startStreamCurrentTime()
                    if (previousCurrentTime == null) previousCurrentTime = position
                    // The play that ends a rebuffer or a seek during play is no new play.
                    if (!isFromSeek && !dontSendPlayAtFirst && !stoppedForBuffering) collector?.addPlayEvent(fixedCurrentTime)
                    dontSendPlayAtFirst = false
                    isFromSeek = false
                    // The collector restarts with each play, so its periodic reporting follows the
                    // spans of playback.
                    collector?.stopCollector()
                    collector?.startCollector()
                    if (!stoppedForBuffering) konodracAnalytics?.notifyPlay(position / 1000.0)
                    stoppedForBuffering = false
                    comscoreAnalytics?.notifyPlay(position)
                } else if (!player.playWhenReady && player.playbackState != Player.STATE_ENDED) {
                    // Paused; a rebuffer or a seek stops playback with playWhenReady still set.
                    reportPause(position)
                } else {
                    // Other stops: the end of playback, or buffering with playWhenReady still
                    // true; only the latter marks the next play as a resume.
                    stoppedForBuffering = player.playbackState == Player.STATE_BUFFERING
                    stopStreamCurrentTime()
                    collector?.stopCollector()
                }
                // Any stop shows the controller for its timeout.
                if (!isPlayingNow) restartControllerAutoHideIfPaused()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // A pause while playback has already stopped for buffering changes no isPlaying.
                if (!playWhenReady && player.playbackState == Player.STATE_BUFFERING) reportPause(getCurrentPosition())
            }

            // Shared by both pause paths; clearing stoppedForBuffering makes the play after a
            // pause count as a new play.
            private fun reportPause(position: Long) {
                stoppedForBuffering = false
                msCallbacks.toList().forEach { it.onPause() }
                stopStreamCurrentTime()
                collector?.stopCollector()
                collector?.addPlayingEvent(playerCurrentTime, MediastreamPlayerCollector.EventName.PAUSE)
                konodracAnalytics?.notifyPause(position / 1000.0)
                comscoreAnalytics?.notifyPause(position)
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                // Filled once while still 0, e.g. a DVR live without windowDvr or dates takes the
                // stream's duration; if that is still unknown it stays 0 and the next timeline
                // change tries again.
                if (dvrStateManager.fictitiousTimelineDuration <= 0 && config.type == MediastreamPlayerConfig.VideoTypes.LIVE &&
                    isDvrConfigured(config)
                ) {
                    dvrStateManager.fictitiousTimelineDuration = dvrWindowMs(config)
                }
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // Only seeks count; period transitions, ad transitions and auto-advance are
                // ignored.
                if (reason != Player.DISCONTINUITY_REASON_SEEK) return
                isFromSeek = true
                // The collector gets the position seeked from; Konodrac gets the position seeked
                // to, in seconds, with the play state at that moment.
                collector?.addPlayingEvent(oldPosition.positionMs, MediastreamPlayerCollector.EventName.SEEK)
                konodracAnalytics?.notifySeek(newPosition.positionMs / 1000.0, if (player.playWhenReady) "PLAYING" else "PAUSED")
                comscoreAnalytics?.notifySeekStart()
            }

            override fun onVolumeChanged(volume: Float) {
                // Only a mute (volume 0) is reported; other volume changes are not.
                if (volume == 0f) konodracAnalytics?.notifyMute(getCurrentPosition() / 1000.0, if (isPlaying) "PLAYING" else "PAUSED")
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero-size reports, as when no video renders, leave the last resolution, e.g.
                // "1920x1080".
                if (videoSize.width > 0) resolution = "${videoSize.width}x${videoSize.height}"
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Across all selected groups, the last selected track with a known bitrate, in
                // group order, sets bitrate.
                tracks.groups.filter { it.isSelected }.forEach { group ->
                    for (i in 0 until group.length) {
                        if (group.isTrackSelected(i) && group.getTrackFormat(i).bitrate > 0) {
                            bitrate = group.getTrackFormat(i).bitrate
                        }
                    }
                }
            }

            // Google DAI marks its ads in the stream with ID3 frames "google_<id>", the keys of the
            // stream metadata's tags; the DAI controller matches them to show the ad's click-through.
            override fun onMetadata(metadata: Metadata) {
                for (i in 0 until metadata.length()) {
                    (metadata[i] as? TextInformationFrame)?.values?.filter { it.startsWith("google_") }?.forEach {
                        // Each match is queued with the current position, e.g. {mediaId:
                        // google_abc, timestamp: 61234}.
                        daiController?.addMediaEventToQueue(JSONObject().put("mediaId", it).put("timestamp", player.currentPosition))
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Playback error: ${error.errorCodeName} ${error.message}")
                // Callbacks get the plain message and structured details holding the exception's
                // code, code name and message.
                val details = JSONObject()
                    .put("code", error.errorCode)
                    .put("name", error.errorCodeName)
                    .put("message", error.message)
                msCallbacks.toList().forEach {
                    it.onError(error.message)
                    it.onPlaybackErrors(details)
                }
                if (currentMediaConfig?.showPlaybackErrorsOnScreen == true) showMessage(error.message)
                if (currentMediaConfig?.tryToReconnectOnPlaybackError == true) {
                    // Re-prepares the current item in place; no new item is set.
                    player.prepare()
                }
            }
        }
        player.addListener(listener)
        playerEventsListener = listener
        // The controls listener is replaced the same way as the events listener.
        if (config.showControls) {
            normalButtonsListener?.let { player.removeListener(it) }
            msplayerView?.let { view ->
                NormalButtonsListener(
                    view.findViewById(androidx.media3.ui.R.id.exo_play_pause),
                    msContext,
                    view,
                    view.findViewById(R.id.txt_play_pause)
                ).also {
                    player.addListener(it)
                    normalButtonsListener = it
                }
            }
        }
    }

    /**
     * Any one of the four settings makes a live media DVR.
     */
    private fun isDvrConfigured(config: MediastreamPlayerConfig): Boolean =
        config.dvr || config.windowDvr > 0 || config.dvrStart != null || config.dvrEnd != null

    /**
     * Lays out the controls for the content type, or hides them.
     */
    private fun customizePlayerView(config: MediastreamPlayerConfig) {
        val view = msplayerView ?: return
        // Without controls none of the wiring below runs: no cast button, zoom, volume or
        // brightness bars.
        if (!config.showControls) {
            view.useController = false
            return
        }
        view.useController = true
        // Prev and next buttons follow the media config's links; next is also enabled by an
        // app-given nextEpisodeId.
        val prev = mediaInfo?.prev != null
        val next = mediaInfo?.next != null || config.nextEpisodeId != null
        val live = config.type == MediastreamPlayerConfig.VideoTypes.LIVE
        // Three layouts: DVR live, plain live, and everything else (VOD and AOD).
        when {
            live && isDvrConfigured(config) -> {
                // The window is set before the customizer runs, so the DVR controls see it.
                dvrStateManager.fictitiousTimelineDuration = dvrWindowMs(config)
                MediastreamPlayerCustomizer.customizeForDvr(config, view, this, mediaInfo, prev, next, msContext)
                setupDvrTimeBar(view, config)
            }
            live -> MediastreamPlayerCustomizer.customizeForLive(config, view, this, mediaInfo, prev, next, msContext)
            else -> {
                MediastreamPlayerCustomizer.customizeForVodAod(config, view, this, mediaInfo, prev, next, msContext)
                setupTvSeek(view, config, false)
            }
        }
        view.findViewById<SeekBar>(R.id.seekBarVolume)?.let { bar ->
            bar.setOnSeekBarChangeListener(VolumeSeekBarListener(this, bar, msPlayer?.volume ?: 1f))
        }
        view.findViewById<SeekBar>(R.id.seekbarBrightness)
            ?.setOnSeekBarChangeListener(BrightnessSeekBarListener(context, this))
        if (context.isDeviceTV()) {
            view.findViewById<ImageButton>(androidx.media3.ui.R.id.exo_subtitle)?.setOnClickListener {
                showSubtitleAudioMenu()
            }
        }
        if (config.castAvailable) getMediaRouteButton()
        if (config.enablePlayerZoom) setupZoom(view)
        // Audio players show customBackgroundForAudioPlayer, else the platform poster, behind the
        // shutter; sizes are at least 1 px, so Glide never gets 0 before layout.
        mediaInfo?.poster?.takeIf { config.playerType == MediastreamPlayerConfig.PlayerType.AUDIO }?.let { poster ->
            view.findViewById<View>(androidx.media3.ui.R.id.exo_shutter)?.let { shutter ->
                Glide.with(context).asBitmap().load(config.customBackgroundForAudioPlayer ?: poster)
                    .into(ShutterBackgroundTarget(shutter.width.coerceAtLeast(1), shutter.height.coerceAtLeast(1), shutter, context))
            }
        }
    }

    /**
     * The DVR window in ms: the config's window (minutes), its start and end, or else the live
     * stream's window once its timeline gives a duration.
     */
    private fun dvrWindowMs(config: MediastreamPlayerConfig): Long {
        // windowDvr is in minutes, e.g. 30 gives 1_800_000 ms.
        if (config.windowDvr > 0) return config.windowDvr * 60_000L
        val start = config.dvrStart?.let { parseIsoTime(it) }
        val end = config.dvrEnd?.let { parseIsoTime(it) }
        // Start and end count only when both parse and end is later, e.g. 10:00:00 to 12:00:00
        // gives 7_200_000.
        if (start != null && end != null && end > start) return end - start
        // Else the player's duration, or 0 while it is unknown.
        return msPlayer?.duration?.takeIf { it > 0 && it != C.TIME_UNSET } ?: 0L
    }

    /**
     * Read as UTC to the second; DateFormat.parse stops after the pattern, so a trailing Z or
     * fraction is ignored, and unparseable text gives null.
     */
    private fun parseIsoTime(text: String): Long? = try {
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.parse(text)?.time
    } catch (e: Exception) {
        null
    }

    private fun setupDvrTimeBar(view: PlayerView, config: MediastreamPlayerConfig) {
        val timeBar = view.findViewById<MediastreamTimeBar>(androidx.media3.ui.R.id.exo_progress) ?: return
        val previewFrame = view.findViewById<FrameLayout>(R.id.ms_preview_frame_layout)
        // Trick-play thumbnails only when the layout has a preview frame and the media config
        // offers preview JPGs.
        if (previewFrame != null && mediaInfo?.preview?.jpg != null) {
            timeBar.addOnScrubListener(TrickPlayScrubListener(0L, this, previewFrame, timeBar, IntArray(2), IntArray(2)))
        }
        // The back-to-live button appears only in the DVR layout.
        view.findViewById<ImageButton>(R.id.btn_back_to_live)?.apply {
            visibility = View.VISIBLE
            setOnClickListener { backToLive() }
        }
        setupTvSeek(view, config, true)
    }

    /** On TV, the D-pad moves a pending seek on the time bar that CENTER confirms and BACK cancels. */
    private fun setupTvSeek(view: PlayerView, config: MediastreamPlayerConfig, isLiveDvr: Boolean) {
        // Touch devices keep the time bar's default behaviour.
        if (!context.isDeviceTV()) return
        val timeBar = view.findViewById<MediastreamTimeBar>(androidx.media3.ui.R.id.exo_progress) ?: return
        timeBar.setTvSeekListener(
            TvSeekListenerImpl(
                this,
                config.type != MediastreamPlayerConfig.VideoTypes.LIVE,
                view.findViewById(androidx.media3.ui.R.id.exo_position),
                isLiveDvr,
                timeBar
            )
        )
    }

    /**
     * Returns the raw position but stores a clamped copy, e.g. -120 returns -120 and sets
     * fixedCurrentTime to 0.
     */
    internal fun getCurrentPosition(): Long {
        val position = msPlayer?.currentPosition ?: 0L
        fixedCurrentTime = position.coerceAtLeast(0)
        return position
    }

    internal fun startStreamCurrentTime() = currentTimeTimer.startTimer()

    internal fun stopStreamCurrentTime() = currentTimeTimer.endTimer()

    internal fun runOnUiThread(action: () -> Unit) {
        // Always posts, even from the main thread, so the action runs later, never inline.
        mainHandler.post(action)
    }

    /**
     * Creates the platform collector and the comScore and Konodrac managers that the config and
     * the media config ask for.
     */
    private fun startAnalytics(config: MediastreamPlayerConfig) {
        // The previous media's trackers stop first, so no event of the new media reaches them.
        collector?.stopCollector()
        collector = null
        konodracAnalytics?.release()
        konodracAnalytics = null
        comscoreAnalytics?.release()
        comscoreAnalytics = null
        // No platform media config (a src playback) means no analytics at all.
        val info = mediaInfo ?: return
        // The platform collector needs tracking on and no src.
        if (config.trackEnable && config.src == null) {
            collector = MediastreamPlayerCollector(this, config, config.id)
        }
        val tracking = info.player?.tracking
        tracking?.comscore?.takeIf { it.enabled }?.let { comscore ->
            comscoreAnalytics = ComscoreAnalyticsManager(context).also {
                it.initialize(comscore, info.comscore_customs, info)
                it.notifyPlaybackSessionCreated(info, info.comscore_customs, config.id, config.type.toString())
            }
        }
        // Konodrac only with a dataset id; a missing channel or id becomes an empty string.
        tracking?.konodrac?.takeIf { it.enabled && it.datasetId != null }?.let { konodrac ->
            konodracAnalytics = KonodracAnalyticsManager(
                context,
                konodrac.datasetId!!,
                config.konodracChannel ?: "",
                config.id ?: "",
                config.customerID,
                if (context.isDeviceTV()) "ANDROIDTV" else "ANDROID",
                if (config.type == MediastreamPlayerConfig.VideoTypes.LIVE) "LIVE" else "VOD"
            )
        }
    }

    /**
     * Polls the song that a live audio stream plays now, every 10 seconds while this media lasts.
     */
    fun updateMetadataFromAPI() {
        metadataJob?.cancel()
        // Polls at once, then every 10 s, until the next call or stopMedia cancels it.
        metadataJob = coroutineScope.launch(MetadataUpdateExceptionHandler(CoroutineExceptionHandler, this)) {
            while (isActive) {
                MetadataUpdateTask(this@MediastreamPlayer).run()
                delay(10_000)
            }
        }
    }

    internal suspend fun retrieveCurrentSongAPI(url: String): Triple<Boolean, String?, String> =
        withContext(Dispatchers.IO + CurrentSongExceptionHandler(this)) {
            CurrentSongRequest(url, this@MediastreamPlayer).invoke()
        }

    /**
     * Only with an enabled itg block in the media config and a view to attach to.
     */
    internal fun initializeITG() {
        val itg = mediaInfo?.itg ?: return
        if (!itg.enabled) return
        val view = msplayerView ?: return
        mITGComponent = ITGComponent(context, itg.accountId, itg.channel).also { it.attach(view) }
    }

    internal fun setProgressBarVisibility(visible: Boolean) {
        progressBar?.progressBarView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * True when the ad host answers, false when it can't be reached (an ad blocker in the way).
     */
    internal fun adBlockCheck(context: Context, host: String): Boolean = runBlocking(Dispatchers.IO) {
        try {
            val connection = URL(Util.platformUrl("https://$host/")).openConnection() as HttpURLConnection
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            connection.requestMethod = "HEAD"
            // Reading the code sends the HEAD request; its value is not used.
            connection.responseCode
            connection.disconnect()
            true
        } catch (e: Exception) {
            false
        }
    }

    internal fun setupMessageLayoutDismissButton(view: View) {
        val binding = MessagesBinding.bind(view)
        binding.messageDismissButton.setOnClickListener {
            // The message view is removed from the player view that holds it.
            msplayerView?.removeView(binding.root)
        }
    }

    private fun showMessage(message: String?) {
        val view = msplayerView ?: return
        // Attached to the player view; each call stacks another message on top.
        val binding = MessagesBinding.inflate(LayoutInflater.from(msContext ?: context), view, true)
        binding.messageTextView.text = message
        setupMessageLayoutDismissButton(binding.root)
    }

    private fun deliverPendingErrors() {
        // Nothing happens until a callback exists, so errors wait for the first addPlayerCallback;
        // embed errors go out before the plain error.
        if (msCallbacks.isEmpty()) return
        pendigEmbedError?.let { errors -> msCallbacks.toList().forEach { it.onEmbedErrors(errors) } }
        pendigEmbedError = null
        pendingError?.let { error -> msCallbacks.toList().forEach { it.onError(error) } }
        pendingError = null
    }

    fun addPlayerCallback(callback: MediastreamPlayerCallback) {
        if (!msCallbacks.contains(callback)) msCallbacks.add(callback)
        // Pending errors go to all registered callbacks and are then cleared, so later callbacks
        // don't receive them.
        deliverPendingErrors()
    }

    // Controls

    fun seekForward(ms: Long) {
        val player = msPlayer ?: return
        val duration = player.duration
        val target = player.currentPosition + ms
        // Clamped to the duration when known, e.g. at 50_000 of 60_000 ms, +15_000 seeks to
        // 60_000; an unknown duration, as in live, has no cap.
        player.seekTo(if (duration != C.TIME_UNSET && target > duration) duration else target)
        restartControllerAutoHideIfPaused()
    }

    fun seekBackward(ms: Long) {
        val player = msPlayer ?: return
        // Clamped at 0, e.g. at 5_000 ms, -10_000 seeks to 0.
        player.seekTo((player.currentPosition - ms).coerceAtLeast(0))
        restartControllerAutoHideIfPaused()
    }

    fun changeSpeed(speed: Float) {
        msPlayer?.setPlaybackSpeed(speed)
    }

    /**
     * Keeps the controller on screen for its timeout when playback is paused.
     */
    internal fun restartControllerAutoHideIfPaused() {
        val view = msplayerView ?: return
        // While playing, the view's own auto-hide applies.
        if (msPlayer?.isPlaying == true) return
        hideControllerJob?.cancel()
        view.showController()
        hideControllerJob = coroutineScope.launch {
            // Waits the view's show timeout, then hides only if playback still hasn't started.
            delay(view.controllerShowTimeoutMs.toLong().coerceAtLeast(0))
            if (msPlayer?.isPlaying != true) view.hideController()
        }
    }

    internal fun formatTvSeekTime(positionMs: Long): String {
        val totalSeconds = (positionMs / 1000).coerceAtLeast(0)
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        // e.g. 3_725_000 ms gives 1:02:05, 65_000 gives 01:05, a negative position gives 00:00.
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        else String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }

    /**
     * Leaves the live edge: plays the live window from the given seconds behind live.
     */
    internal fun enableDvrMode(secondsBehindLive: Long) {
        val player = msPlayer ?: return
        dvrStateManager.isDvrMode = true
        konodracAnalytics?.notifyDVRModeChanged(true)
        customControlView()?.setDvrMode(true, ((dvrStateManager.fictitiousTimelineDuration + 3_599_999) / 3_600_000).toInt())
        val duration = player.duration
        if (duration != C.TIME_UNSET && duration > 0) {
            // e.g. duration 3_600_000 and 120 s behind seeks to 3_480_000; the target is clamped
            // into 0..duration.
            player.seekTo((duration - secondsBehindLive * 1000).coerceIn(0, duration))
        } else {
            // Without a duration, steps back from the current position instead.
            player.seekTo((player.currentPosition - secondsBehindLive * 1000).coerceAtLeast(0))
        }
    }

    /**
     * The back-to-live button: leaves DVR mode and plays the live edge again.
     */
    internal fun backToLive() {
        dvrStateManager.isDvrMode = false
        konodracAnalytics?.notifyDVRModeChanged(false)
        customControlView()?.setDvrMode(false)
        // The default position of a live window is its live edge.
        msPlayer?.seekToDefaultPosition()
    }

    /** The app's PlayerView may use MediastreamCustomPlayerControlView as its controller. */
    private fun customControlView() =
        msplayerView?.findViewById<View>(androidx.media3.ui.R.id.exo_controller) as? MediastreamCustomPlayerControlView

    fun isVodCase(): Boolean {
        // VOD, or a DVR live with both dvrStart and dvrEnd set.
        val config = currentMediaConfig ?: return false
        return config.type != MediastreamPlayerConfig.VideoTypes.LIVE ||
            (config.dvr && config.dvrStart != null && config.dvrEnd != null)
    }

    fun showSettingsMenu() {
        val player = msPlayer ?: return
        // The dialogs need a FragmentActivity context; with any other context nothing opens.
        val activity = context as? FragmentActivity ?: return
        // TV gets its own settings dialog; phones get the track dialog only when it would have
        // something to show.
        if (context.isDeviceTV()) {
            TVSettingsDialog.newInstance(player, trackSelector, msConfig, { restartControllerAutoHideIfPaused() }, msContext)
                .show(activity.supportFragmentManager, "TVSettingsDialog")
        } else if (TrackSelectionDialog.willHaveContent(player)) {
            TrackSelectionDialog.createForPlayer(player, PlayerTrackSelectionListener(player), msContext)
                .show(activity.supportFragmentManager, "TrackSelectionDialog")
        }
    }

    private fun showSubtitleAudioMenu() {
        val player = msPlayer ?: return
        val activity = context as? FragmentActivity ?: return
        TVSubtitleAudioDialog.newInstance(player, trackSelector, { restartControllerAutoHideIfPaused() }, msContext)
            .show(activity.supportFragmentManager, "TVSubtitleAudioDialog")
    }

    // Fullscreen

    fun isOnFullscreen(): Boolean = isFullscreen

    fun enterFullscreen() {
        // A second call does nothing, so onFullscreen fires once per entry.
        if (isFullscreen) return
        val activity = context as? Activity
        // The container is resized when one was given, else the player view.
        val target = container ?: msplayerView
        isFullscreen = true
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (msConfig?.adaptResizeModeToOrientation == true) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        target?.let { view ->
            layoutParamsBeforeFullscreen = view.layoutParams?.let { it.width to it.height }
            view.layoutParams = view.layoutParams?.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
        showFullscreenBars()
        // Konodrac hears the play state from isPlaying at this moment.
        konodracAnalytics?.notifyFullscreen(getCurrentPosition() / 1000.0, if (isPlaying) "PLAYING" else "PAUSED")
        msCallbacks.toList().forEach { it.onFullscreen() }
    }

    fun exitFullscreen() {
        if (!isFullscreen) return
        val activity = context as? Activity
        isFullscreen = false
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (msConfig?.adaptResizeModeToOrientation == true) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Restores only when the entry saved params.
        layoutParamsBeforeFullscreen?.let { (width, height) ->
            (container ?: msplayerView)?.let { it.layoutParams = it.layoutParams?.apply { this.width = width; this.height = height } }
        }
        showFullscreenBars()
        msCallbacks.toList().forEach { it.offFullscreen() }
    }

    /** The volume and brightness bars show in fullscreen only, by the customizer's rule. */
    private fun showFullscreenBars() {
        val view = msplayerView ?: return
        view.findViewById<View>(R.id.volume_control_container)?.isVisible = isFullscreen
        // The brightness bar needs showBrightnessBar, a non-audio player and fullscreen.
        view.findViewById<View>(R.id.bright_lay)?.isVisible = msConfig?.showBrightnessBar == true &&
            msConfig?.playerType != MediastreamPlayerConfig.PlayerType.AUDIO && isFullscreen
    }

    private fun enterPictureInPictureIfAllowed(activity: Activity) {
        // ENABLE and DISABLE decide; any other value falls back to mediaInfo.pip.
        val allowed = when (msConfig?.pip) {
            MediastreamPlayerConfig.FlagStatus.ENABLE -> true
            MediastreamPlayerConfig.FlagStatus.DISABLE -> false
            else -> mediaInfo?.pip == true
        }
        // PiP needs API 26 or later and playing media; a finishing activity or one already in PiP
        // is skipped.
        if (!allowed || msPlayer?.isPlaying != true || activity.isFinishing ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.isInPictureInPictureMode
        ) return
        if (msConfig?.pipExpandToFullscreenFirst == true) enterFullscreen()
        msCallbacks.toList().forEach { it.onFullscreen(true) }
        // Built once per player, on first use.
        val helper = pip ?: MediastreamPlayerPip(activity, msplayerView).also { pip = it }
        helper.enterPictureInPictureMode()
    }

    fun dismissButton() {
        msCallbacks.toList().forEach { it.onDismissButton() }
    }

    private fun setupZoom(view: PlayerView) {
        val target = view.videoSurfaceView ?: return
        val overlay = ViewZoomLevelOverlayBinding.inflate(LayoutInflater.from(context), view, true)
        val listener = PlayerZoomGestureListener(target, overlay.zoomLevelTextView)
        val scaleDetector = ScaleGestureDetector(context, listener)
        zoomListener = listener
        // Returning false lets the view's own touch handling still run after the zoom detectors
        // see the event.
        view.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            listener.onTouchEvent(event)
            false
        }
    }

    private fun showLogo() {
        val view = msplayerView ?: return
        // A previous media's logo is removed before deciding whether to show one.
        logoBinding?.let { view.removeView(it.root) }
        logoBinding = null
        val logo = mediaInfo?.player?.logo ?: return
        if (!logo.enabled || logo.url.isNullOrEmpty()) return
        val binding = LogoLayoutBinding.inflate(LayoutInflater.from(context), view, true).also { logoBinding = it }
        val target: ImageView = when (logo.positionEnum) {
            LogoPosition.TOP_LEFT -> binding.logoTopLeft
            LogoPosition.BOTTOM_LEFT -> binding.logoBottomLeft
            LogoPosition.BOTTOM_RIGHT -> binding.logoBottomRight
            // The control-bar position needs the layout's logo_control_bar view; without it the
            // top-right slot is used.
            LogoPosition.CONTROL_BAR -> view.findViewById(R.id.logo_control_bar) ?: binding.logoTopRight
            else -> binding.logoTopRight
        }
        target.visibility = View.VISIBLE
        Glide.with(context).load(logo.url).into(target)
    }

    // DAI clicker

    internal fun showDaiClickerView(show: Boolean) {
        // The DAI controller's verify timer calls this on its own thread.
        if (Looper.myLooper() != Looper.getMainLooper()) return runOnUiThread { showDaiClickerView(show) }
        val view = msplayerView ?: return
        // Inflated once and reused; the tap opens whatever click-through URL the DAI controller
        // has at that moment, in a new task.
        val clicker = daiClicker ?: DaiClickerBinding.inflate(LayoutInflater.from(context), view, true).also { binding ->
            binding.daiClickerLayout.setOnClickListener {
                val url = daiController?.getClickthroughUrl().orEmpty()
                if (url.isNotEmpty()) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            daiClicker = binding
        }
        clicker.root.visibility = if (show) View.VISIBLE else View.GONE
    }

    // Cast

    /**
     * The media route button in the controls; the cast session's events go to the callbacks and
     * show the cast overlay. Null when the cast framework can't start.
     */
    fun getMediaRouteButton(): MediaRouteButton? {
        // Cached: the button and the session listener are set up once per player.
        mediaRouteButton?.let { return it }
        val view = msplayerView ?: return null
        // Placed in the controls' top bar when the layout has one, else in the player view.
        val holder = view.findViewById<ViewGroup>(R.id.top) ?: view
        return try {
            val castContext = CastContext.getSharedInstance(context)
            val binding = MediaroutebuttonBinding.inflate(LayoutInflater.from(context), holder, true)
            CastButtonFactory.setUpMediaRouteButton(context, binding.mediaRouteButton)
            castContext.sessionManager.addSessionManagerListener(castSessionListener, CastSession::class.java)
            msCallbacks.toList().forEach { it.onCastAvailable(true) }
            binding.mediaRouteButton.also { mediaRouteButton = it }
        } catch (e: Exception) {
            Log.w(TAG, "Cast is not available: ${e.message}")
            msCallbacks.toList().forEach { it.onCastAvailable(false) }
            null
        }
    }

    private fun showCastOverlay(session: CastSession?) {
        val view = msplayerView ?: return
        val overlay = castOverlay ?: CastOverlayScreenBinding.inflate(LayoutInflater.from(context), view, true).also { binding ->
            binding.stopCastingButton.setOnClickListener {
                try {
                    CastContext.getSharedInstance(context).sessionManager.endCurrentSession(true)
                } catch (e: Exception) {
                    Log.w(TAG, "Cast is not available: ${e.message}")
                }
            }
            castOverlay = binding
        }
        overlay.castDeviceName.text = session?.castDevice?.friendlyName.orEmpty()
        overlay.castStatusText.text = mediaTitle.orEmpty()
        overlay.root.visibility = View.VISIBLE
        // Local playback pauses while the receiver plays.
        msPlayer?.pause()
        castSession = session
        // Loads the receiver each time, including from preparePlayer for every new media while a
        // session is active.
        loadOnReceiver(session)
    }

    private fun hideCastOverlay() {
        castOverlay?.root?.visibility = View.GONE
        castSession = null
    }

    /** Sends the current media to the cast receiver: its URL, its title and the local position. */
    private fun loadOnReceiver(session: CastSession?) {
        val url = msMediaItem?.localConfiguration?.uri?.toString() ?: return
        val metadata = CastMediaMetadata(CastMediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(CastMediaMetadata.KEY_TITLE, mediaTitle.orEmpty())
        }
        // LIVE goes as a live stream, every other type as buffered.
        val streamType = if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED
        val media = MediaInfo.Builder(url).setStreamType(streamType).setMetadata(metadata).build()
        // Position from the local player, so the receiver picks up where the device was.
        session?.remoteMediaClient?.load(
            MediaLoadRequestData.Builder().setMediaInfo(media).setCurrentTime(msPlayer?.currentPosition ?: 0L).build()
        )
    }

    private val castSessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) = msCallbacks.toList().forEach { it.onCastSessionStarting() }
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            showCastOverlay(session)
            msCallbacks.toList().forEach { it.onCastSessionStarted() }
        }
        override fun onSessionStartFailed(session: CastSession, error: Int) = msCallbacks.toList().forEach { it.onCastSessionStartFailed() }
        override fun onSessionEnding(session: CastSession) = msCallbacks.toList().forEach { it.onCastSessionEnding() }
        override fun onSessionEnded(session: CastSession, error: Int) {
            hideCastOverlay()
            msCallbacks.toList().forEach { it.onCastSessionEnded() }
        }
        override fun onSessionResuming(session: CastSession, sessionId: String) = msCallbacks.toList().forEach { it.onCastSessionResuming() }
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            showCastOverlay(session)
            msCallbacks.toList().forEach { it.onCastSessionResumed() }
        }
        override fun onSessionResumeFailed(session: CastSession, error: Int) = msCallbacks.toList().forEach { it.onCastSessionResumeFailed() }
        override fun onSessionSuspended(session: CastSession, reason: Int) {
            hideCastOverlay()
            msCallbacks.toList().forEach { it.onCastSessionSuspended() }
        }
    }

    // Next episode

    private fun nextMediaId(): String? = mediaInfo?.next ?: currentMediaConfig?.nextEpisodeId

    private fun setupNextEpisodeOverlay(config: MediastreamPlayerConfig) {
        nextEpisodeUI.overlay?.let { msplayerView?.removeView(it.root) }
        nextEpisodeUI.overlay = null
        isNextOverlayVisible = false
        // No overlay unless auto-advance is on and a next id exists.
        if (!config.loadNextAutomatically || nextMediaId() == null) return
        val view = msplayerView ?: return
        val binding = NextEpisodeOverlayBinding.inflate(LayoutInflater.from(msContext ?: context), view, true)
        binding.root.visibility = View.GONE
        binding.btnNextEpisode.setOnClickListener { loadNextEpisode() }
        binding.watchCreditsContainer.setOnClickListener {
            binding.root.visibility = View.GONE
            isNextOverlayVisible = false
            nextEpisodeUI.overlay = null
        }
        nextEpisodeUI.overlay = binding
    }

    /**
     * Shows the next-episode overlay nextEpisodeTime seconds before the end of the episode.
     */
    internal fun checkNextEpisodePosition(positionMs: Long) {
        val overlay = nextEpisodeUI.overlay ?: return
        val player = msPlayer ?: return
        val duration = player.duration
        // Shown once per media: isNextOverlayVisible blocks repeats until the next
        // setupNextEpisodeOverlay.
        if (duration == C.TIME_UNSET || duration <= 0 || isNextOverlayVisible) return
        // Seconds before the end: the config's, else the media config's, else 10; e.g. 10 with a
        // 600_000 ms media shows the overlay from 590_000 ms.
        val before = (currentMediaConfig?.nextEpisodeTime ?: mediaInfo?.nextEpisodeTime ?: 10) * 1000L
        if (duration - positionMs <= before) {
            overlay.root.visibility = View.VISIBLE
            overlay.btnNextEpisode.requestFocus()
            isNextOverlayVisible = true
            nextMediaId()?.let { id -> msCallbacks.toList().forEach { it.nextEpisodeIncoming(id) } }
        }
    }

    private fun loadNextEpisode() {
        val id = nextMediaId() ?: return
        msCallbacks.toList().forEach { it.nextEpisodeLoadRequested(id) }
        loadMedia(id)
    }

    private fun loadMedia(id: String) {
        val config = (msConfig ?: return).copy()
        config.id = id
        // -1 gives the default start position in preparePlayer; clearing nextEpisodeId keeps the
        // old next id from carrying over onto the new media.
        config.startAt = -1
        config.nextEpisodeId = null
        reloadPlayer(config)
    }

    /**
     * The app's next: reported to the callbacks; loaded from the media config when
     * nextPrevAutomatically is set.
     */
    fun next() {
        msCallbacks.toList().forEach { it.onNext() }
        // Without nextPrevAutomatically only the callback fires, leaving the load to the app.
        if (msConfig?.nextPrevAutomatically == true) mediaInfo?.next?.let { loadMedia(it) }
    }

    fun previous() {
        msCallbacks.toList().forEach { it.onPrevious() }
        if (msConfig?.nextPrevAutomatically == true) mediaInfo?.prev?.let { loadMedia(it) }
    }

    /**
     * The next button: the next episode when episodes load automatically, else the app's next.
     */
    fun handleNextButtonClick() {
        // With auto-advance, onNext and nextEpisodeLoadRequested both fire before the load.
        if (msConfig?.loadNextAutomatically == true && nextMediaId() != null) {
            msCallbacks.toList().forEach { it.onNext() }
            loadNextEpisode()
        } else {
            next()
        }
    }

    /**
     * The previous button: the media config's previous media, or the start of this one.
     */
    fun playPrev() {
        val prev = mediaInfo?.prev
        if (prev != null) {
            msCallbacks.toList().forEach { it.onPrevious() }
            loadMedia(prev)
        } else {
            // No previous media: restarts this one.
            msPlayer?.seekTo(0)
        }
    }

    // Reload and release

    fun updateMsConfig(config: MediastreamPlayerConfig) {
        // Unlike reloadPlayer, the player is not touched; the merged config takes effect at the
        // next setup or event that reads it.
        msConfig = config.mergePersistentFrom(msConfig)
        currentMediaConfig = msConfig
    }

    /**
     * Follows the app's player through its controller; in the car the service's own player plays
     * the app's media.
     */
    fun setPlayer(controller: MediaController, isCarConnected: Boolean) {
        // In the car the view follows this service's own player and the current config is set up
        // again, without retry.
        if (isCarConnected) {
            msplayerView?.player = msPlayer
            msConfig?.let { setup(it, false) }
        } else {
            msplayerView?.player = controller
        }
    }

    /**
     * Ends everything tied to the current media but keeps the ExoPlayer, callbacks, cast listener
     * and view; stop() leaves the player reusable.
     */
    private fun stopMedia() {
        stopStreamCurrentTime()
        metadataJob?.cancel()
        collector?.stopCollector()
        konodracAnalytics?.release()
        konodracAnalytics = null
        comscoreAnalytics?.release()
        comscoreAnalytics = null
        // DAI pings stop before the controller is dropped.
        releaseServerSideAdsLoader()
        daiController?.cancelServiceScope()
        daiController = null
        daiConfig = null
        releasePrerollPlayerForSsai()
        releaseAdsLoader()
        reelsHandler?.release()
        zoomListener?.resetZoom()
        msPlayer?.stop()
    }

    /**
     * Plays another config in this player, keeping the settings that persist across media.
     */
    fun reloadPlayer(config: MediastreamPlayerConfig) {
        stopMedia()
        val merged = config.mergePersistentFrom(msConfig)
        // needReload is set on the merged config for the setup step to read.
        merged.needReload = true
        msConfig = merged
        currentMediaConfig = merged
        isFirstInitialization = false
        msCallbacks.toList().forEach {
            it.onNewSourceAdded(merged)
            it.onPlayerReload()
        }
        // The new setup runs on the main scope after this returns.
        coroutineScope.launch(ReloadExceptionHandler()) { setupAfterProgressHide() }
    }

    internal fun releaseAdsLoader() {
        // Detached from the player before it is released.
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null
    }

    internal fun releaseServerSideAdsLoader() {
        daiController?.stopPollerPing()
        daiController?.stopVerifyMediaPing()
        // May run off the main thread; showDaiClickerView reposts itself.
        showDaiClickerView(false)
    }

    fun releasePlayer() {
        // Taken before the media stops, so that reels, which report to the same list, don't
        // report the close a second time.
        val closing = msCallbacks.toList()
        msCallbacks.clear()
        stopMedia()
        hideControllerJob?.cancel()
        mITGComponent?.release()
        mITGComponent = null
        // Only a player that created the button registered the session listener.
        if (mediaRouteButton != null) {
            CastContext.getSharedInstance(context).sessionManager
                .removeSessionManagerListener(castSessionListener, CastSession::class.java)
        }
        (context as? Activity)?.application?.unregisterActivityLifecycleCallbacks(pipLifecycle)
        // onPlayerClosed goes out before the ExoPlayer is released.
        closing.forEach { it.onPlayerClosed() }
        msPlayer?.release()
        msPlayer = null
        // The view drops its player, so it keeps no released instance.
        msplayerView?.player = null
    }

    internal fun setSessionVolume(volume: Float) {
        // preparePlayer reads it, so the session's volume wins over config.volume for every later
        // media.
        sessionVolume = volume
    }

    internal fun setSessionBrightness(brightness: Float) {
        sessionBrightness = brightness
    }
}
