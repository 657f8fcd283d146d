/*
 * Shows one full-screen reel page and runs its playback. Content reels play on an ExoPlayer lent
 * by PlayerPool, which is requested on attach and delivered through setupPlayer. Ad reels get
 * their own ExoPlayer wired to an IMA ads loader. bindData stores the media source and item and
 * resets per-content state only when the item id changes. One shared Player.Listener serves both
 * player kinds: it feeds the host callbacks only while the reel is active, feeds the analytics
 * collector for content, and reports each ad's end through exactly one of onAdComplete or
 * onAdFailed.
 */
package am.mediastre.mediastreamplatformsdkandroid.reelsv2.viewpager

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCustomizer
import am.mediastre.mediastreamplatformsdkandroid.R
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.PlayerPool
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.ReelsPlayerCollector
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.ReelsPreferencesManager
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem

import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.OptIn
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import com.bumptech.glide.Glide
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.flexbox.FlexboxLayout

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Takes the pool that lends content players, an optional list of callbacks that hear player and ad
 * events only while setActive(true) is in force, and an optional ppid copied into the IMA settings
 * of every ads loader this holder builds.
 */
@OptIn(markerClass = [UnstableApi::class])
class ViewPagerMediaHolder(
    itemView: View,
    private val playerPool: PlayerPool,
    private val callbacks: List<MediastreamPlayerCallback?>? = null,
    private val ppid: String? = null
) : RecyclerView.ViewHolder(itemView), View.OnAttachStateChangeListener {
    /**
     * Shared store for the global mute flag and the metadata-visibility flag;
     * applyGlobalMuteState, bindContent, showAdOverlay and toggleMetadataVisibility read their
     * current values from it on each call.
     */
    private val preferencesManager = ReelsPreferencesManager.getInstance(itemView.context)
    private val root: FrameLayout = itemView.findViewById(R.id.reels_item_root)
    val playerView: PlayerView = itemView.findViewById(R.id.player_view)
    /**
     * Found inside playerView's own layout rather than itemView, and looked up on first access.
     */
    private val thumbnailView: ImageView by lazy { playerView.findViewById(R.id.thumbnail_view) }
    private val loadingIndicator: ProgressBar = itemView.findViewById(R.id.loading_indicator)
    private val playPauseIndicator: ImageView = itemView.findViewById(R.id.reels_play_pause_indicator)
    private val backButton: FrameLayout = itemView.findViewById(R.id.reels_back_button)
    private val muteButton: FrameLayout = itemView.findViewById(R.id.reels_mute_button)
    private val muteIcon: ImageView = itemView.findViewById(R.id.reels_mute_icon)
    private val visibilityButton: FrameLayout = itemView.findViewById(R.id.reels_visibility_button)
    private val visibilityIcon: ImageView = itemView.findViewById(R.id.reels_visibility_icon)

    /**
     * These views also sit inside playerView's layout and are looked up on first access.
     */
    private val controllerRoot: FrameLayout by lazy { playerView.findViewById(R.id.reels_controller_root) }
    private val contentOverlay: LinearLayout by lazy { playerView.findViewById(R.id.reels_content_overlay) }
    private val tagsContainer: FlexboxLayout by lazy { playerView.findViewById(R.id.reels_tags_container) }
    private val titleText: TextView by lazy { playerView.findViewById(R.id.reels_title) }
    private val descriptionText: TextView by lazy { playerView.findViewById(R.id.reels_description) }
    private val dateText: TextView by lazy { playerView.findViewById(R.id.reels_date) }

    /**
     * Pooled content player currently held; null until setupPlayer accepts one, and null again
     * after releasePlayer.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Set by attach and cleared by detach; setupPlayer gives a late pooled player back when this
     * is false, and the IMA listeners ignore events while it is false.
     */
    private var isInView = false

    /**
     * Records a play request made before any player existed; setupPlayer consumes it, and bindData
     * drops it when the content changes.
     */
    @Volatile private var pendingPlayRequestUponSetupPlayer = false
    /**
     * Once the player first reaches READY, later buffering no longer shows the spinner; only new
     * content or releasePlayer resets it.
     */
    private var hasVideoStarted = false
    private var isMuted = false
    private var playPauseAnimator: ObjectAnimator? = null
    /**
     * Gates every host callback and the error handling, so players on neighbouring pages stay
     * silent.
     */
    @Volatile private var isActiveReel = false
    /**
     * While set, taps are dropped and resumeAfterNetwork knows it has something to undo.
     */
    @Volatile private var isPausedDueToNetwork = false
    private var isDescriptionExpanded = false
    private var adPlayer: ExoPlayer? = null
    private var imaAdsLoader: ImaAdsLoader? = null
    private var currentAdMediaItem: MediaItem? = null
    private var adMediaSourceFactory: DefaultMediaSourceFactory? = null
    private var reloadAdRunnable: Runnable? = null
    /**
     * Shared by the complete and failed paths so that at most one of onAdComplete or onAdFailed
     * fires per ad setup; bindData for new content, setupAdPlayer and releaseAdPlayer reset it.
     */
    @Volatile private var adTerminalEventDispatched = false
    /**
     * Built on the first showAdOverlay call, added to root once and reused for every later ad
     * bound to this holder.
     */
    private var adOverlayContainer: LinearLayout? = null
    private var adTitleView: TextView? = null
    private var adDescriptionView: TextView? = null
    /**
     * Assigned only by bindData; setupPlayer reads it, so it throws
     * UninitializedPropertyAccessException if a pooled player arrives before the first bind.
     */
    private lateinit var mediaSource: MediaSource
    private var currentReelItem: ReelItem? = null
    /**
     * Whichever player is active, content or ad; the collector, the mute state and the duration
     * reads all go through this reference.
     */
    private var currentPlayer: ExoPlayer? = null

    /**
     * bindData and setupPlayer both run under this lock, so a pooled player never sees a
     * half-updated mediaSource or currentReelItem.
     */
    private val bindLock = Any()
    @Volatile private var bindSequence: Long = 0L

    private var collector: ReelsPlayerCollector? = null
    private var hasTrackedLoad = false
    /**
     * bindStartTime is stamped when new content is bound; playerLoadTime is the gap from that
     * stamp to the first READY, and hasTrackedLoad makes the load event go out only once per
     * collector.
     */
    private var bindStartTime: Long = 0L
    private var lastPosition: Long = 0L
    private var playerLoadTime: Long = 0L

    var onBackClick: (() -> Unit)? = null
    var onMuteClick: (() -> Unit)? = null
    var onVisibilityToggle: (() -> Unit)? = null
    var onTap: (() -> Unit)? = null
    var onAdComplete: ((position: Int, reelId: String) -> Unit)? = null
    var onAdFailed: ((position: Int, reelId: String) -> Unit)? = null
    var onError: ((position: Int) -> Unit)? = null

    companion object {
        private const val TAG = "ReelsV2ViewPagerMediaHolder"
    }

    /**
     * One listener instance is attached to the content player in setupPlayer and to the ad player
     * in setupAdPlayer, and it branches on currentReelItem.isAd.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val reelItem = currentReelItem
            Log.e(
                TAG,
                "[Reels Debug] onPlaybackStateChanged: itemid: ${reelItem?.id}, playbackState: $playbackState"
            )
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    // The spinner appears only before the first READY, so a mid-playback rebuffer
                    // shows no loading indicator.
                    if (!hasVideoStarted) {
                        loadingIndicator.visibility = View.VISIBLE
                    }
                    currentReelItem?.let { item ->
                        if (!item.isAd && collector != null) {
                            // The buffering start time goes to the collector only for content and
                            // only after the collector exists, which happens on the first play.
                            collector?.setBufferingInit(System.currentTimeMillis())
                        }
                    }
                    if (isActiveReel) {
                        callbacks?.forEach { it?.onBuffering() }
                    }
                }
                Player.STATE_READY -> {
                    thumbnailView.visibility = View.GONE
                    loadingIndicator.visibility = View.GONE
                    hasVideoStarted = true
                    
                    // Extra safety check after 100 ms
                    if (currentReelItem?.isAd == true) {
                        // The id is captured now so the delayed re-hide does nothing if the holder
                        // has been bound to another item by then.
                        val expectedItemId = currentReelItem?.id
                        itemView.postDelayed({
                            if (currentReelItem?.id == expectedItemId) {
                                thumbnailView.visibility = View.GONE
                                loadingIndicator.visibility = View.GONE
                            }
                        }, 100)
                    }
                    
                    // Measured once per content bind; for example, a bind at 10,000 ms and a first
                    // READY at 10,850 ms give 850.
                    if (!hasTrackedLoad && currentReelItem?.isAd == false && playerLoadTime == 0L) {
                        playerLoadTime = System.currentTimeMillis() - bindStartTime
                    }
                    if (isActiveReel) {
                        callbacks?.forEach { it?.onReady() }
                    }
                }
                Player.STATE_ENDED -> {
                    currentReelItem?.let { item ->
                        if (!item.isAd && collector != null) {
                            // For content, closes the playing span at the full duration, records
                            // the end and flushes; for ads, the end counts as completion.
                            val duration = currentPlayer?.duration ?: 0L
                            collector?.addPlayingEvent(duration)
                            collector?.addContentEndEvent(duration)
                            collector?.track()
                        }
                    }
                    if (isActiveReel) {
                        callbacks?.forEach { it?.onEnd() }
                    }
                    if (currentReelItem?.isAd == true) {
                        dispatchAdCompleteOnce("STATE_ENDED")
                    }
                }
                else -> {}
            }
        }

        // On every start of playback the thumbnail is hidden, and for content the collector is
        // created if needed and receives a play event at the current position.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                thumbnailView.visibility = View.GONE
                if (isActiveReel) {
                    callbacks?.forEach { it?.onPlay() }
                }
            } else {
                if (isActiveReel) {
                    callbacks?.forEach { it?.onPause() }
                }
            }
            currentReelItem?.let { item ->
                if (!item.isAd && isPlaying) {
                    initCollectorIfNeeded()
                    if (collector != null) {
                        val position = currentPlayer?.currentPosition ?: 0L
                        // The load time goes out with the first play after READY and is then
                        // marked as sent, so later plays skip it.
                        if (!hasTrackedLoad && playerLoadTime > 0) {
                            collector?.addPlayerLoadEvent(playerLoadTime)
                            hasTrackedLoad = true
                        }
                        collector?.addPlayEvent(position)
                        collector?.startCollector()
                    }
                }
            }
        }

        // A real frame size means a frame is ready to show, so the placeholders are hidden; a 0×0
        // size is ignored.
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.width > 0 && videoSize.height > 0) {
                thumbnailView.visibility = View.GONE
                loadingIndicator.visibility = View.GONE
            }
        }

        // Errors on inactive reels are only logged; playIfPossible prepares such a player again
        // later so that the error fires while the reel is active.
        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "Player error at position $bindingAdapterPosition: ${error.message}", error)
            if (!isActiveReel) {
                return
            }

            // Any pending ad reload is cancelled first, so only the path chosen here decides what
            // happens to the slot.
            if (currentReelItem?.isAd == true) {
                reloadAdRunnable?.let { itemView.removeCallbacks(it) }
                reloadAdRunnable = null
                val isSourceError = error is ExoPlaybackException &&
                    error.type == ExoPlaybackException.TYPE_SOURCE
                // On a source error the ad is rebuilt by reloadAd for a later return, its autoplay
                // is turned off after the reload, and the slot is reported complete rather than
                // failed.
                if (isSourceError) {
                    Log.e(TAG, "[Reels Ad] Ad source error at position $bindingAdapterPosition: ${error.message} — pausing, swiping next, reloading ad for return")
                    adPlayer?.pause()
                    reloadAd()
                    adPlayer?.playWhenReady = false
                    dispatchAdCompleteOnce("SOURCE_ERROR")
                } else {
                    Log.e(TAG, "[Reels Ad] Ad player error at position $bindingAdapterPosition: ${error.message} — removing ad slot")
                    dispatchAdFailedOnce("PLAYER_ERROR")
                }
            } else {
                // Content errors notify the callbacks twice: once with the message, once with a
                // JSON object holding code, message, cause and adapter position. JSONObject.put
                // can throw, which is caught and logged.
                callbacks?.forEach { it?.onError(error.message ?: "Unknown playback error") }
                try {
                    val errorJson = JSONObject().apply {
                        put("errorCode", error.errorCode)
                        put("message", error.message ?: "Unknown error")
                        put("cause", error.cause?.message ?: "Unknown cause")
                        put("position", bindingAdapterPosition)
                    }
                    callbacks?.forEach { it?.onPlaybackErrors(errorJson) }
                } catch (e: Exception) {
                    Log.e(TAG, "Error creating error JSON", e)
                }
                // The swipe is delayed 1.5 s after the error callbacks, for the position of the
                // reel that failed even when the holder is bound again in between.
                val failedPosition = bindingAdapterPosition
                itemView.postDelayed({
                    Log.w(TAG, "Auto-swiping to next reel due to error")
                    onError?.invoke(failedPosition)
                }, 1500)
            }
        }

        // Seeks close the playing span at the old position and record the jump. An auto transition
        // counts as a loop only if it goes from the last second to the first: with a 30,000 ms
        // duration, 29,600 to 200 qualifies, and the loop is recorded as an end plus a new play at
        // 0.
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            currentReelItem?.let { item ->
                if (!item.isAd && collector != null) {
                    when (reason) {
                        Player.DISCONTINUITY_REASON_SEEK -> {
                            collector?.addPlayingEvent(oldPosition.positionMs)
                            collector?.addSeekEvent(newPosition.positionMs, oldPosition.positionMs)
                        }
                        Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> {
                            val duration = currentPlayer?.duration ?: 0L
                            if (duration > 0 && oldPosition.positionMs > duration - 1000 && newPosition.positionMs < 1000) {
                                collector?.addPlayingEvent(duration)
                                collector?.addContentEndEvent(duration)
                                collector?.addPlayEvent(0L)
                                collector?.track()
                            }
                        }
                    }
                }
            }
            // Updated for every discontinuity, whether or not it was tracked.
            lastPosition = newPosition.positionMs
        }
    }

    /**
     * The button lambdas read the host's handlers at click time, so the handlers can be assigned
     * after construction. The controller-root tap handler is installed on a later main-thread pass
     * via post.
     */
    init {
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        backButton.setOnClickListener { onBackClick?.invoke() }
        muteButton.setOnClickListener { onMuteClick?.invoke() }
        visibilityButton.setOnClickListener { onVisibilityToggle?.invoke() }
        playerView.post {
            controllerRoot.setOnClickListener { 
                handleTap()
            }
        }
    }

    /**
     * Shared by controller taps and IMA TAPPED events; both are dropped while the network pause is
     * in force.
     */
    private fun handleTap() {
        if (isPausedDueToNetwork) {
            return
        }
        onTap?.invoke()
    }

    /**
     * Maps a Player.State constant to a readable name, giving UNKNOWN(n) for any other value; the
     * two helpers below do the same for their own constants.
     */
    private fun playbackStateLabel(@Player.State state: Int): String {
        return when (state) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN($state)"
        }
    }

    private fun playWhenReadyChangeReasonLabel(reason: Int): String {
        return when (reason) {
            Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> "USER_REQUEST"
            Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> "AUDIO_FOCUS_LOSS"
            Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> "AUDIO_BECOMING_NOISY"
            Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> "REMOTE"
            Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> "END_OF_MEDIA_ITEM"
            Player.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG -> "SUPPRESSED_TOO_LONG"
            else -> "UNKNOWN($reason)"
        }
    }

    private fun playbackSuppressionReasonLabel(reason: Int): String {
        return when (reason) {
            Player.PLAYBACK_SUPPRESSION_REASON_NONE -> "NONE"
            Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> "TRANSIENT_AUDIO_FOCUS_LOSS"
            Player.PLAYBACK_SUPPRESSION_REASON_UNSUITABLE_AUDIO_ROUTE -> "UNSUITABLE_AUDIO_ROUTE"
            else -> "UNKNOWN($reason)"
        }
    }

    /**
     * Refers to the pooled content player only, never to the ad player.
     */
    private val player: ExoPlayer?
        get() = exoPlayer

    /**
     * Builds the collector at most once per content bind, and only when there is an item with
     * msConfig, tracking on, a config, a non-ad item and a current player. The environment
     * defaults to PRODUCTION, and the account falls back to msConfig.accountID.
     */
    private fun initCollectorIfNeeded() {
        if (collector != null) return
        val reelItem = currentReelItem ?: return
        val msConfig = reelItem.msConfig ?: return
        if (!msConfig.trackEnable) return
        val config = reelItem.config ?: return
        if (reelItem.isAd) return
        val playbackId = config.MDSTRMPID
        val sessionId = config.MDSTRMSID
        val uniqueId = config.MDSTRMUID
        val player = currentPlayer ?: return
        val environment = msConfig.environment ?: MediastreamPlayerConfig.Environment.PRODUCTION
        collector = ReelsPlayerCollector(
            player,
            itemView.context,
            playbackId,
            sessionId,
            uniqueId,
            config.account ?: msConfig.accountID,
            reelItem.id,
            environment,
            playerPool.bandwidthMeter
        )
    }
    
    /**
     * For a user pause on content: closes the playing span at the current position, records the
     * pause there, and flushes.
     */
    fun trackManualPause() {
        currentReelItem?.let { item ->
            if (!item.isAd && collector != null) {
                val position = currentPlayer?.currentPosition ?: 0L
                collector?.addPlayingEvent(position)
                collector?.addPauseEvent(position)
                collector?.track()
            }
        }
    }

    /**
     * Flushes the pending events before stopping and releasing the collector, then clears the
     * load-time fields so the next content measures its own load.
     */
    private fun releaseCollector() {
        collector?.let { c ->
            c.track()
            c.stopCollector()
            c.release()
        }
        collector = null
        hasTrackedLoad = false
        lastPosition = 0L
        playerLoadTime = 0L
    }

    /**
     * An ad reel without an ad player builds one here. Otherwise the pool is asked for a content
     * player only if no player of either kind is held, and it hands one back through setupPlayer.
     */
    override fun onViewAttachedToWindow(view: View) {
        isInView = true
        val reelItem = currentReelItem
        if (reelItem?.isAd == true && adPlayer == null) {
            setupAdPlayer(reelItem)
        } else {
            if (player == null && adPlayer == null) {
                playerPool.acquirePlayer(bindingAdapterPosition, ::setupPlayer)
            }
        }
    }

    /**
     * The collector is flushed and released while the player it was built on is still held; then
     * both players are let go, so a page off screen keeps no decoder.
     */
    override fun onViewDetachedFromWindow(view: View) {
        isInView = false
        isPausedDueToNetwork = false
        exoPlayer?.pause()
        adPlayer?.pause()
        releaseCollector()
        releasePlayer(exoPlayer)
        releaseAdPlayer()
    }

    /**
     * Rebinding the same id keeps the collector, the start state and any pending play. New content
     * with a content player already held swaps the source and restarts at 0. Without a player, the
     * source waits for setupPlayer.
     */
    fun bindData(mediaSource: MediaSource, reelItem: ReelItem) {
        synchronized(bindLock) {
            bindSequence++
            val sequence = bindSequence
            this.mediaSource = mediaSource
            // Also true on the first bind, when currentReelItem is null.
            val isNewContent = currentReelItem?.id != reelItem.id
            if (isNewContent) {
                releaseCollector()
                bindStartTime = System.currentTimeMillis()
                isPausedDueToNetwork = false
                adTerminalEventDispatched = false
                // A play deferred for the holder's earlier content is not carried over to this one.
                pendingPlayRequestUponSetupPlayer = false
            }
            currentReelItem = reelItem
            if (isNewContent) {
                hasVideoStarted = false
                thumbnailView.visibility = View.VISIBLE
                loadingIndicator.visibility = View.VISIBLE
            }
            if (reelItem.thumbnail.isNotEmpty()) {
                Glide.with(itemView.context).load(reelItem.thumbnail).into(thumbnailView)
            }
            bindContent(reelItem)
            // Colors the progress bar from the item's player base_color, with white passed as the
            // local base color.
            val timeBar = playerView.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)
            val primaryColor = reelItem.config?.player?.base_color
            MediastreamPlayerCustomizer.setupTimeBarColors(
                defaultTimeBar = timeBar,
                apiBaseColor = primaryColor,
                localBaseColor = Color.WHITE,
                msContext = itemView.context
            )
            // An ad item rebuilds its ad player on every bind, because setupAdPlayer first
            // releases any existing one.
            if (reelItem.isAd) {
                setupAdPlayer(reelItem)
            } else {
                exoPlayer?.let { player ->
                    if (sequence == bindSequence && isNewContent) {
                        player.setMediaSource(mediaSource)
                        player.seekTo(0)
                        player.prepare()
                    }
                }
            }
        }
    }

    /**
     * Ad items hide the content fields and show the overlay on the next pass; content items fill
     * the fields, reset the description to 4 collapsed lines and hide the overlay. The stored
     * visibility preference is applied last, on top of both.
     */
    private fun bindContent(item: ReelItem) {
        if (item.isAd) {
            titleText.visibility = View.GONE
            descriptionText.visibility = View.GONE
            dateText.visibility = View.GONE
            tagsContainer.visibility = View.GONE
            tagsContainer.removeAllViews()
            val adTitle = if (item.showAdTitle && item.title.isNotEmpty()) item.title else ""
            val adDesc = if (item.showAdDescription && !item.description.isNullOrEmpty()) item.description else ""
            // Shows the item's own texts first; a later IMA LOADED event may replace them with the
            // ad's title and description.
            itemView.post {
                showAdOverlay(adTitle, adDesc)
            }
        } else {
            titleText.text = item.title
            isDescriptionExpanded = false
            descriptionText.text = item.description
            descriptionText.maxLines = 4
            setupExpandableDescription(item.description)
            val formattedDate = formatDate(item.date)
            dateText.text = formattedDate
            bindTags(item.tags)
            hideAdOverlay()
        }
        contentOverlay.visibility = if (item.isAd) View.GONE else View.VISIBLE
        toggleMetadataVisibility(preferencesManager.isMetadataVisible)
    }

    /**
     * Tapping toggles the description between 4 and 8 lines with a 300 ms animated change on
     * contentOverlay. An empty description removes the listener, so a reused holder keeps no
     * toggle from its earlier item.
     */
    private fun setupExpandableDescription(description: String?) {
        if (description.isNullOrEmpty()) {
            descriptionText.setOnClickListener(null)
            return
        }
        descriptionText.setOnClickListener {
            isDescriptionExpanded = !isDescriptionExpanded
            val transition = AutoTransition().apply {
                duration = 300
                interpolator = DecelerateInterpolator()
            }
            TransitionManager.beginDelayedTransition(contentOverlay, transition)
            descriptionText.maxLines = if (isDescriptionExpanded) 8 else 4
        }
    }

    /**
     * Old tag views are removed first because holders are reused. The count is capped by
     * maxAllowedReelsTags or 10, so 14 tags with no config show the first 10, each uppercased,
     * with right and bottom spacing.
     */
    private fun bindTags(tags: List<String>?) {
        tagsContainer.removeAllViews()
        if (tags.isNullOrEmpty()) {
            tagsContainer.visibility = View.GONE
            return
        }
        tagsContainer.visibility = View.VISIBLE
        val maxTags = currentReelItem?.msConfig?.maxAllowedReelsTags ?: 10
        val limitedTags = tags.take(maxTags)
        val context = itemView.context
        val paddingH = context.resources.getDimensionPixelSize(R.dimen.reels_tag_padding_horizontal)
        val paddingV = context.resources.getDimensionPixelSize(R.dimen.reels_tag_padding_vertical)
        val margin = context.resources.getDimensionPixelSize(R.dimen.reels_tag_spacing)
        limitedTags.forEach { tagText ->
            val tagView = TextView(context).apply {
                text = tagText.uppercase()
                setTextColor(ContextCompat.getColor(context, R.color.reels_tag_text))
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                background = ContextCompat.getDrawable(context, R.drawable.reels_tag_background)
                setPadding(paddingH, paddingV, paddingH, paddingV)
            }
            val params = FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, margin, margin)
            }
            tagsContainer.addView(tagView, params)
        }
    }

    /**
     * The order matters: an in-view ad reel without a player builds one; an existing ad player
     * plays; a content player plays through the pool; with neither, the request is stored for
     * setupPlayer.
     */
    fun playIfPossible() {
        val reelItem = currentReelItem
        if (reelItem?.isAd == true && adPlayer == null && isInView) {
            setupAdPlayer(reelItem)
            return
        }
        adPlayer?.let {
            it.play()
            return
        }
        player?.let {
            // A reel that failed while off screen is prepared again, so it fails as the active
            // reel and is skipped.
            if (it.playerError != null) it.prepare()
            playerPool.play(it)
        }
        if (player == null && adPlayer == null) {
            pendingPlayRequestUponSetupPlayer = true
        }
    }

    fun releaseAdPlayerIfNeeded() {
        if (adPlayer != null) {
            releaseAdPlayer()
        }
    }

    fun pause() {
        exoPlayer?.pause()
        adPlayer?.pause()
    }
    
    /**
     * Only flips the flag; nothing is started or paused here.
     */
    fun setActive(active: Boolean) {
        isActiveReel = active
    }

    /**
     * Idempotent: a second call while paused does nothing.
     */
    fun pauseDueToNetwork() {
        if (isPausedDueToNetwork) return
        isPausedDueToNetwork = true
        exoPlayer?.pause()
        adPlayer?.pause()
    }

    /**
     * The flag is cleared even on an inactive reel, but only the active reel restarts playback,
     * the ad player taking precedence over content.
     */
    fun resumeAfterNetwork() {
        if (!isPausedDueToNetwork) return
        isPausedDueToNetwork = false
        if (!isActiveReel) return
        adPlayer?.let {
            it.play()
            return
        }
        player?.let {
            playerPool.play(it)
        }
    }

    /**
     * Detaches the listener, returns the given player, or failing that the held one, to the pool,
     * drops every reference to it and puts the thumbnail and spinner back for the next player.
     */
    private fun releasePlayer(player: ExoPlayer?) {
        player?.removeListener(playerListener)
        playerPool.releasePlayer(bindingAdapterPosition, player ?: exoPlayer)
        exoPlayer = null
        currentPlayer = null
        playerView.player = null
        hasVideoStarted = false
        thumbnailView.visibility = View.VISIBLE
        loadingIndicator.visibility = View.VISIBLE
    }

    /**
     * Pool callback. A player arriving for an ad reel, or while an ad player exists, goes straight
     * back to the pool, and so does one arriving after detach. Otherwise it replaces any different
     * held player, loops all, takes the bound source, shows the controller, applies mute and
     * honours a stored play request.
     */
    internal fun setupPlayer(player: ExoPlayer) {
        synchronized(bindLock) {
            if (currentReelItem?.isAd == true || adPlayer != null) {
                playerPool.releasePlayer(bindingAdapterPosition, player)
                return
            }
            if (isInView) {
                if (player != exoPlayer) releasePlayer(exoPlayer)
                player.addListener(playerListener)
                player.repeatMode = ExoPlayer.REPEAT_MODE_ALL
                player.setMediaSource(mediaSource)
                player.seekTo(player.currentPosition)
                exoPlayer = player
                currentPlayer = player
                player.prepare()
                playerView.player = player
                playerView.showController()
                applyGlobalMuteState()
                if (pendingPlayRequestUponSetupPlayer) {
                    playerPool.play(player)
                    pendingPlayRequestUponSetupPlayer = false
                }
            } else {
                releasePlayer(player)
            }
        }
    }

    /**
     * Ignored once detached. A pending reload is cancelled, the callbacks hear the error only on
     * the active reel, and the slot is reported failed.
     */
    private fun createAdErrorListener(): AdErrorEvent.AdErrorListener {
        return AdErrorEvent.AdErrorListener { adErrorEvent: AdErrorEvent ->
            if (!isInView) return@AdErrorListener
            reloadAdRunnable?.let { runnable -> itemView.removeCallbacks(runnable) }
            reloadAdRunnable = null
            if (isActiveReel) {
                callbacks?.forEach { it?.onAdErrorEvent(adErrorEvent.error) }
            }
            Log.e(TAG, "[Reels Ad] Ad error at position $bindingAdapterPosition: ${adErrorEvent.error?.message} — removing ad slot")
            dispatchAdFailedOnce("AD_ERROR_EVENT")
        }
    }

    /**
     * AD_PROGRESS events are kept out of the log and the callbacks; every other type reaches the
     * callbacks while the reel is active.
     */
    private fun createAdEventListener(): AdEvent.AdEventListener {
        return AdEvent.AdEventListener { adEvent: AdEvent ->
            if (!isInView) return@AdEventListener
            if (adEvent.type != AdEvent.AdEventType.AD_PROGRESS) {
                Log.w(TAG, "[Reels Ad] IMA event at position $bindingAdapterPosition: ${adEvent.type}")
            }
            if (isActiveReel && adEvent.type != AdEvent.AdEventType.AD_PROGRESS) {
                callbacks?.forEach { it?.onAdEvents(adEvent.type) }
            }
            when (adEvent.type) {
                // Both types count as completion; if both arrive, the flag in
                // dispatchAdCompleteOnce lets only the first call onAdComplete.
                AdEvent.AdEventType.ALL_ADS_COMPLETED,
                AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                    Log.w(TAG, "[Reels Ad] Ad complete at position $bindingAdapterPosition -> swipe next")
                    reloadAdRunnable?.let { runnable -> itemView.removeCallbacks(runnable) }
                    reloadAdRunnable = null
                    dispatchAdCompleteOnce(adEvent.type.name)
                }
                AdEvent.AdEventType.SKIPPED -> {
                    Log.w(TAG, "[Reels Ad] Ad skipped at position $bindingAdapterPosition -> swipe next")
                    reloadAdRunnable?.let { runnable -> itemView.removeCallbacks(runnable) }
                    reloadAdRunnable = null
                    dispatchAdCompleteOnce("SKIPPED")
                }
                AdEvent.AdEventType.TAPPED -> {
                    Log.w(TAG, "[Reels Ad] Ad TAPPED at position $bindingAdapterPosition")
                    handleTap()
                }
                // Returns early without an ad, or when the holder now shows content. Where the
                // flags allow, the ad's own title and description are preferred; the description
                // falls back to the item's, then to empty.
                AdEvent.AdEventType.LOADED -> {
                    try {
                        val ad = adEvent.ad ?: return@AdEventListener
                        val item = currentReelItem ?: return@AdEventListener
                        if (!item.isAd) return@AdEventListener
                        Log.w(TAG, "[Reels Ad] Ad LOADED at position $bindingAdapterPosition, title=${ad.title?.take(30)}")
                        val adTitle = if (item.showAdTitle) {
                            val adTitleFromAd = ad.title
                            if (!adTitleFromAd.isNullOrBlank()) adTitleFromAd else item.title
                        } else ""
                        val adDesc = if (item.showAdDescription) {
                            val adDescFromAd = ad.description
                            when {
                                !adDescFromAd.isNullOrBlank() -> adDescFromAd
                                !item.description.isNullOrEmpty() -> item.description
                                else -> ""
                            }
                        } else ""
                        itemView.post {
                            showAdOverlay(adTitle, adDesc)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "[Reels Ad] Error handling ad LOADED event: ${e.message}")
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * The overlay is built once: a vertical bottom-anchored layout with 16 dp side and bottom
     * padding, a bold 16 sp title and a 14 sp description, both white with a black shadow. Each
     * call shows only the texts that are not blank, and shows the container only if metadata is
     * visible and at least one text exists.
     */
    private fun showAdOverlay(title: String, description: String) {
        try {
            if (adOverlayContainer == null) {
                adOverlayContainer = LinearLayout(itemView.context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(
                        dpToPx(16),
                        0,
                        dpToPx(16),
                        dpToPx(16)
                    )
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = android.view.Gravity.BOTTOM
                    }
                }
                adTitleView = TextView(itemView.context).apply {
                    textSize = 16f
                    setTextColor(android.graphics.Color.WHITE)
                    typeface = Typeface.DEFAULT_BOLD
                    setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
                }
                adDescriptionView = TextView(itemView.context).apply {
                    textSize = 14f
                    setTextColor(android.graphics.Color.WHITE)
                    setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
                    setPadding(0, dpToPx(8), 0, 0)
                }
                adOverlayContainer?.addView(adTitleView)
                adOverlayContainer?.addView(adDescriptionView)
                root.addView(adOverlayContainer)
            }
            val hasTitle = title.isNotBlank()
            val hasDescription = description.isNotBlank()
            adTitleView?.apply {
                text = title
                visibility = if (hasTitle) View.VISIBLE else View.GONE
            }
            adDescriptionView?.apply {
                text = description
                visibility = if (hasDescription) View.VISIBLE else View.GONE
            }
            adOverlayContainer?.apply {
                visibility = if (preferencesManager.isMetadataVisible && (hasTitle || hasDescription)) View.VISIBLE else View.GONE
                // Raised above playerView, which shares root with it.
                bringToFront()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error showing ad overlay: ${e.message}")
        }
    }

    /**
     * Does nothing if no overlay was ever built.
     */
    private fun hideAdOverlay() {
        try {
            adOverlayContainer?.apply {
                visibility = View.GONE
            }
        } catch (e: Exception) {
            Log.e("AdOverlay", "Error hiding ad overlay: ${e.message}")
        }
    }
    
    /**
     * Truncates toward zero: 16 dp at density 2.625 gives 42 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * itemView.context.resources.displayMetrics.density).toInt()
    }

    /**
     * Parses the value in UTC and writes it as month-day-year in the device's default zone.
     * parse(String) ignores any text after the seconds. Null or empty input gives null, which
     * hides dateText; unparseable input is returned unchanged.
     */
    private fun formatDate(dateString: String?): String? {
        if (dateString.isNullOrEmpty()) return null
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val date = inputFormat.parse(dateString)
            SimpleDateFormat("MM-dd-yyyy", Locale.US).format(date ?: return dateString)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing date: $dateString", e)
            dateString
        }
    }

    /**
     * Rebuilds the ads loader and the source for the same MediaItem on the existing ad player,
     * then restarts it with autoplay on; the source-error path turns autoplay back off afterwards.
     * Failures are only logged.
     */
    private fun reloadAd() {
        val player = adPlayer ?: return
        val mediaItem = currentAdMediaItem ?: return
        Log.w(TAG, "[Reels Ad] reloadAd at position $bindingAdapterPosition")
        try {
            imaAdsLoader?.release()
            val imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings()
            if (ppid != null) {
                imaSdkSettings.ppid = ppid
            }
            imaAdsLoader = ImaAdsLoader.Builder(itemView.context)
                .setAdUiElements(setOf())
                .setImaSdkSettings(imaSdkSettings)
                .setAdEventListener(createAdEventListener())
                .setAdErrorListener(createAdErrorListener())
                .build()
            val mediaSourceFactory = DefaultMediaSourceFactory(itemView.context)
                .setDataSourceFactory(DefaultDataSource.Factory(itemView.context))
                .setLocalAdInsertionComponents({ _ -> imaAdsLoader }, playerView)
            player.stop()
            player.setMediaSource(mediaSourceFactory.createMediaSource(mediaItem))
            imaAdsLoader?.setPlayer(player)
            player.prepare()
            applyGlobalMuteState()
            player.playWhenReady = true
            Log.w(TAG, "[Reels Ad] reloadAd ok at position $bindingAdapterPosition")
        } catch (e: Exception) {
            Log.e(TAG, "[Reels Ad] reloadAd failed at position $bindingAdapterPosition", e)
        }
    }

    /**
     * Resets the reload and terminal state, releases the old ad player and returns any content
     * player to the pool. The placeholders are hidden so IMA renders straight into playerView,
     * using an empty ad UI element set and playerView as the ad view provider.
     */
    private fun setupAdPlayer(item: ReelItem) {
        Log.w(TAG, "[Reels Ad] setupAdPlayer at position $bindingAdapterPosition")
        reloadAdRunnable?.let { runnable -> itemView.removeCallbacks(runnable) }
        reloadAdRunnable = null
        adTerminalEventDispatched = false
        releaseAdPlayer()
        releasePlayer(exoPlayer)
        thumbnailView.visibility = View.GONE
        loadingIndicator.visibility = View.GONE
        currentAdMediaItem = item.mediaItem
        val imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings()
        if (ppid != null) {
            imaSdkSettings.ppid = ppid
        }
        imaAdsLoader = ImaAdsLoader.Builder(itemView.context)
            .setAdUiElements(setOf())
            .setImaSdkSettings(imaSdkSettings)
            .setAdEventListener(createAdEventListener())
            .setAdErrorListener(createAdErrorListener())
            .build()
        adMediaSourceFactory = DefaultMediaSourceFactory(itemView.context)
            .setDataSourceFactory(DefaultDataSource.Factory(itemView.context))
            .setLocalAdInsertionComponents({ _ -> imaAdsLoader }, playerView)
        // Built fresh here rather than taken from the pool, and freed only by releaseAdPlayer.
        adPlayer = ExoPlayer.Builder(itemView.context)
            .setMediaSourceFactory(adMediaSourceFactory!!)
            .build()
        adPlayer?.let { player ->
            playerView.useController = true
            playerView.controllerAutoShow = false
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            playerView.setControllerHideOnTouch(false)
            playerView.visibility = View.VISIBLE
            playerView.keepScreenOn = true
            try {
                player.addListener(playerListener)
                // No looping, so the ad reaches STATE_ENDED, which the listener treats as
                // completion.
                player.repeatMode = Player.REPEAT_MODE_OFF
                playerView.player = player
                currentPlayer = player
                val mediaSource = adMediaSourceFactory!!.createMediaSource(item.mediaItem)
                player.setMediaSource(mediaSource)
                imaAdsLoader?.setPlayer(player)
                player.prepare()
                applyGlobalMuteState()
                playerView.post {
                    playerView.requestLayout()
                    playerView.invalidate()
                }
                // Autoplays only on the visible active page; otherwise the stored request lets a
                // later play start it.
                if (isInView && isActiveReel) {
                    player.playWhenReady = true
                    pendingPlayRequestUponSetupPlayer = false
                } else {
                    pendingPlayRequestUponSetupPlayer = true
                }
            } catch (e: Exception) {
                player.removeListener(playerListener)
                Log.e(TAG, "Failed to setup ad player", e)
                // The listener is detached before rethrowing, so a half-built player sends nothing
                // to this holder.
                throw e
            }
        }
    }

    /**
     * Cancels any reload and hides the overlay, then frees the player before the loader and clears
     * every ad reference and the terminal flag.
     */
    private fun releaseAdPlayer() {
        reloadAdRunnable?.let { runnable -> itemView.removeCallbacks(runnable) }
        reloadAdRunnable = null
        hideAdOverlay()
        adPlayer?.removeListener(playerListener)
        adPlayer?.release()
        adPlayer = null
        imaAdsLoader?.release()
        imaAdsLoader = null
        currentAdMediaItem = null
        adMediaSourceFactory = null
        adTerminalEventDispatched = false
    }

    /**
     * Skipped without an item, for a non-ad item, after an earlier terminal event, or at
     * NO_POSITION. In that last case the flag stays false, so a later event can still dispatch.
     */
    private fun dispatchAdCompleteOnce(reason: String) {
        val reelItem = currentReelItem ?: return
        if (!reelItem.isAd) return
        if (adTerminalEventDispatched) {
            Log.w(TAG, "[Reels Ad] Ignoring duplicate ad complete for ${reelItem.id}, reason=$reason")
            return
        }
        val position = bindingAdapterPosition
        if (position == androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
            Log.w(TAG, "[Reels Ad] Ignoring ad complete with NO_POSITION, reason=$reason")
            return
        }
        adTerminalEventDispatched = true
        onAdComplete?.invoke(position, reelItem.id)
    }

    /**
     * Shares adTerminalEventDispatched with the complete path, so a slot reported complete is
     * never also reported failed.
     */
    private fun dispatchAdFailedOnce(reason: String) {
        val reelItem = currentReelItem ?: return
        if (!reelItem.isAd) return
        if (adTerminalEventDispatched) {
            Log.w(TAG, "[Reels Ad] Ignoring duplicate ad failure for ${reelItem.id}, reason=$reason")
            return
        }
        val position = bindingAdapterPosition
        if (position == androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
            Log.w(TAG, "[Reels Ad] Ignoring ad failure with NO_POSITION, reason=$reason")
            return
        }
        adTerminalEventDispatched = true
        onAdFailed?.invoke(position, reelItem.id)
    }

    fun updateMuteIcon(isMuted: Boolean) {
        this.isMuted = isMuted
        muteIcon.setImageResource(if (isMuted) R.drawable.ic_reels_volume_off else R.drawable.ic_reels_volume_on)
    }

    fun updateVisibilityIcon(isVisible: Boolean) {
        visibilityIcon.setImageResource(if (isVisible) R.drawable.ic_visibility_on else R.drawable.ic_visibility_off)
    }

    /**
     * Each field shows only when the flag is on and it has data; the date needs a non-null
     * formatDate result. For ads, the container follows whichever texts showAdOverlay last made
     * visible.
     */
    fun toggleMetadataVisibility(isVisible: Boolean) {
        val item = currentReelItem
        titleText.visibility = if (isVisible && !item?.title.isNullOrEmpty()) View.VISIBLE else View.GONE
        descriptionText.visibility = if (isVisible && !item?.description.isNullOrEmpty()) View.VISIBLE else View.GONE
        val formattedDate = formatDate(item?.date)
        dateText.visibility = if (isVisible && formattedDate != null) View.VISIBLE else View.GONE
        tagsContainer.visibility = if (isVisible && !item?.tags.isNullOrEmpty()) View.VISIBLE else View.GONE
        if (item?.isAd == true) {
            val hasVisibleAdTitle = adTitleView?.visibility == View.VISIBLE
            val hasVisibleAdDescription = adDescriptionView?.visibility == View.VISIBLE
            val hasAdMetadata = hasVisibleAdTitle || hasVisibleAdDescription
            adOverlayContainer?.visibility = if (isVisible && hasAdMetadata) View.VISIBLE else View.GONE
        }
    }

    /**
     * Sets the volume of whichever player is current, 0 when muted and 1 otherwise, and keeps the
     * icon in step.
     */
    private fun applyGlobalMuteState() {
        currentPlayer?.volume = if (preferencesManager.isMuted) 0f else 1f
        updateMuteIcon(preferencesManager.isMuted)
    }

    /**
     * Cancels any running fade. The four alpha keyframes over 600 ms fall at 0, 200, 400 and 600
     * ms, so the icon fades in for 200 ms, holds for 200 ms and fades out for 200 ms.
     */
    fun showPlayPauseIndicator(isPlaying: Boolean) {
        playPauseIndicator.setImageResource(if (isPlaying) R.drawable.ic_reels_play else R.drawable.ic_reels_pause)
        playPauseAnimator?.cancel()
        playPauseIndicator.alpha = 0f
        playPauseAnimator = ObjectAnimator.ofFloat(playPauseIndicator, "alpha", 0f, 1f, 1f, 0f).apply {
            duration = 600
            start()
        }
    }
}
