package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.R
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.viewpager.ViewPagerMediaAdapter

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.annotation.OptIn
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.viewpager2.widget.ViewPager2

/**
 * Handler for Reels V2 - manages the reels player lifecycle.
 * 
 * This class manages ViewPager2 adapter and lazy loading through Content Manager.
 * Integrates with MediastreamPlayer via the specific unified interface:
 * - activate(ConfigMain, ViewGroup, msConfig, List) - Initial setup
 * 
 * Updates are handled internally by the Content Manager via the adapter.
 */
@OptIn(UnstableApi::class)
class ReelsV2Handler(
    private val context: Context,
    private val parentPlayer: MediastreamPlayer
) : DefaultLifecycleObserver {
    private var viewPager: ViewPager2? = null
    internal var adapter: ViewPagerMediaAdapter? = null
    private val mediaProvider = DynamicMediaProvider()
    private var contentManager: ReelsContentManager? = null
    private var callbacks: List<MediastreamPlayerCallback>? = null
    private var lifecycleOwner: LifecycleOwner? = null
    internal var pendingAutoPlayRunnable: Runnable? = null
    
    companion object {
        private const val TAG = "ReelsV2Handler"
    }
    
    /**
     * Activates the Reels V2 player with initial config.
     * 
     * @param initialConfig Initial configuration
     * @param containerView The container view where the ViewPager2 will be added
     * @param msConfig Optional MediastreamPlayerConfig for analytics and ads configuration
     * @param playerCallbacks Optional callbacks list
     */
    fun activate(
        initialConfig: ConfigMain,
        containerView: ViewGroup,
        msConfig: MediastreamPlayerConfig? = null,
        playerCallbacks: List<MediastreamPlayerCallback>? = null
    ) {
        try {
            // Force portrait orientation for Reels
            (containerView.context as? Activity)?.requestedOrientation = 
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            
            // Register lifecycle observer
            if (context is LifecycleOwner) {
                lifecycleOwner = context
                context.lifecycle.addObserver(this)
            } else if (containerView.context is LifecycleOwner) {
                lifecycleOwner = containerView.context as LifecycleOwner
                lifecycleOwner?.lifecycle?.addObserver(this)
            }
            
            // Store callbacks for stop event
            this.callbacks = playerCallbacks
            
            // Copy msConfig without the access token
            val configForReels = msConfig?.copy()?.apply { accessToken = null } ?: msConfig
            
            // Extract configuration from msConfig
            val currentPlayerId = msConfig?.playerId
            val currentMediaId = msConfig?.id
            
            // Get Reels config from initial config
            val reelsConfig = initialConfig.player?.reels
            // Preload and keepInMemory each default to 2 when the reels config or its field is
            // absent.
            val preload = reelsConfig?.preload ?: 2  // Preload from config, default 2
            val keepInMemory = reelsConfig?.keepInMemory ?: 2  // Keep in memory from config, default 2
            val numberOfPlayers = 6  // Fixed to 6 players
            val adsConfig = reelsConfig?.ads
            
            Log.w(TAG, "ANALYTICSREEL: Using msConfig | trackEnable=${msConfig?.trackEnable}")
            
            // Create initial ReelItem and add to provider
            val initialReel = createReelItemFromConfig(
                config = initialConfig, 
                mediaId = currentMediaId ?: "", 
                msConfig = configForReels, 
                playerId = currentPlayerId
            )
            mediaProvider.addItem(initialReel)
            
            // Initialize Content Manager with ads configuration
            // Use EMBED_HOST from parent player
            contentManager = ReelsContentManager(
                context = context,
                playerId = currentPlayerId ?: "",
                baseUrl = parentPlayer.EMBED_HOST,
                mediaProvider = mediaProvider,
                adsConfig = adsConfig,
                msConfig = configForReels,
                preloadDistance = preload
            )
            
            // Inflate Layout
            val inflater = LayoutInflater.from(context)
            val rootView = inflater.inflate(R.layout.reelsv2_view_pager, containerView, false)
            val vp = rootView.findViewById<ViewPager2>(R.id.viewPager)
            
            // ViewPager2 Configuration
            vp.orientation = ViewPager2.ORIENTATION_VERTICAL
            // Offscreen Page Limit: never more than keepInMemory
            val safeOffscreenLimit = minOf(keepInMemory, 2) // Max 2
            // The offscreen limit is capped at 2 even if keepInMemory is larger. Example:
            // keepInMemory 5 gives a limit of 2, and keepInMemory 1 gives 1.
            vp.offscreenPageLimit = safeOffscreenLimit
            
            // Get PPID from parent player
            val ppid = parentPlayer.PPID
            
            // Set Adapter
            adapter = ViewPagerMediaAdapter(
                mediaProvider = mediaProvider,
                contentManager = contentManager!!,
                numberOfPlayers = numberOfPlayers,
                context = context,
                preload = preload,
                keepInMemory = keepInMemory,
                callbacks = callbacks,
                autoPlay = msConfig?.autoplay ?: true,
                ppid = ppid,
                onPostAdComplete = {
                    // Dismiss the button when post-ad completes
                    parentPlayer.dismissButton()
                }
            )
            
            // Set callback for ad complete - auto-swipe to next video
            adapter?.setOnAdComplete { position, adId ->
                vp.postDelayed({
                    // The 300 ms delay means the pager may have moved or items may have changed
                    // since the ad finished, so position and identity are re-checked against the
                    // provider here rather than trusting the callback arguments.
                    val currentItemCount = mediaProvider.getItemCount()
                    // Lookup by id comes first because earlier removals can shift indices. The
                    // callback position is only a fallback when it is still within 0 until the
                    // current item count, and -1 marks the ad as unresolvable.
                    val resolvedPosition = mediaProvider.getItemPositionById(adId)
                        ?: position.takeIf { it in 0 until currentItemCount }
                        ?: -1
                    val currentPos = vp.currentItem
                    val currentItem = mediaProvider.getReelItem(currentPos)
                    val isSameAd = currentItem?.id == adId && currentItem?.isAd == true
                    // A swipe is made only if the page still showing is this same ad item. This
                    // way a late completion cannot push the user off a page they chose themselves.
                    if (resolvedPosition == -1 || currentPos != resolvedPosition || !isSameAd) {
                        Log.w(TAG, "[Reels Ad] Ignoring stale onAdComplete callback: callbackPos=$position, resolvedPos=$resolvedPosition, currentPos=$currentPos, itemId=$adId, currentId=${currentItem?.id}")
                        return@postDelayed
                    }

                    val nextPosition = currentPos + 1
                    // On the last page there is nothing to advance to, so the pager stays where it
                    // is.
                    if (nextPosition < currentItemCount) {
                        adapter?.pauseAllPlayers()
                        Log.w(TAG, "[Reels Ad] onAdComplete: position=$currentPos -> swipe to $nextPosition (itemCount=$currentItemCount)")
                        vp.setCurrentItem(nextPosition, true)
                    } else {
                        Log.w(TAG, "[Reels Ad] onAdComplete: position=$currentPos, no next (itemCount=$currentItemCount), staying")
                    }
                }, 300)
            }

            adapter?.setOnAdFailed { position, adId ->
                vp.postDelayed({
                    val itemCount = mediaProvider.getItemCount()
                    // Only the id is used here. A removed ad has no valid index, and a stale
                    // callback position could point at an unrelated item.
                    val resolvedPosition = mediaProvider.getItemPositionById(adId)
                    if (resolvedPosition == null) {
                        Log.w(TAG, "[Reels Ad] onAdFailed ignored: item already gone | callbackPos=$position itemId=$adId itemCount=$itemCount")
                        return@postDelayed
                    }

                    val resolvedItem = mediaProvider.getReelItem(resolvedPosition)
                    // The id must match and the item must be an ad. This check keeps removal to
                    // the failed ad itself, never to content that moved into its slot.
                    val isSameAd = resolvedItem?.id == adId && resolvedItem.isAd
                    if (!isSameAd) {
                        Log.w(TAG, "[Reels Ad] onAdFailed ignored: resolved item mismatch | callbackPos=$position resolvedPos=$resolvedPosition itemId=$adId resolvedId=${resolvedItem?.id} isAd=${resolvedItem?.isAd}")
                        return@postDelayed
                    }

                    adapter?.pauseAllPlayers()
                    Log.w(TAG, "[Reels Ad] onAdFailed: removing ad at resolvedPos=$resolvedPosition (callbackPos=$position itemCount=$itemCount)")
                    // Players are paused before removal so that audio from the removed slot does
                    // not keep playing while pages are rebound.
                    adapter?.removeItemAt(resolvedPosition)

                    val updatedCount = mediaProvider.getItemCount()
                    // If the list became empty there is no page to select or resume.
                    if (updatedCount <= 0) {
                        return@postDelayed
                    }

                    val currentPos = vp.currentItem
                    // The current index is clamped to the new last index. Example: with 3 items
                    // left and currentItem 3, the target is 2.
                    val targetPos = minOf(currentPos, updatedCount - 1)
                    if (currentPos != targetPos) {
                        // Moving the pager fires the page change callback, which pauses and
                        // schedules the resume itself.
                        vp.setCurrentItem(targetPos, false)
                    } else {
                        // If the index did not change, ViewPager2 fires no selection event, but
                        // the item at this index is now different. The selection and resume are
                        // therefore applied by hand.
                        adapter?.onPageSelected(targetPos)
                        scheduleResumeCurrentPlayer(vp)
                    }
                }, 300)
            }
            
            // Set callback for error handling - auto-swipe to next on error
            adapter?.setOnError { position ->
                vp.postDelayed({
                    // The swipe happens only if the user is still on the failing page after the
                    // delay. Otherwise the error is ignored.
                    if (vp.currentItem == position) {
                        val nextPos = position + 1
                        if (nextPos < mediaProvider.getItemCount()) {
                            adapter?.pauseAllPlayers()
                            Log.w(TAG, "Auto-swiping from position $position to $nextPos due to error")
                            vp.setCurrentItem(nextPos, true)
                        }
                    }
                }, 300)
            }
            
            // The adapter is attached only after all three callbacks are set. Pages bound from
            // this point can then already report ads and errors.
            vp.adapter = adapter
            
            var lastScrollState = ViewPager2.SCROLL_STATE_IDLE
            // The first selected page is read right after the adapter is attached. It serves as
            // the reference for detecting a cancelled swipe.
            var lastPosition = vp.currentItem
            var wasPlayingBeforeDrag = false  // Track if video was playing
            var isDragging = false
            
            // Attach listener for ending detection and auto-hide
            vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    
                    // Only handle if not currently dragging
                    if (!isDragging) {
                        // Stop previous player (silently, without showing play/pause indicator)
                        adapter?.pauseAllPlayers()
                        
                        // Start new player after short delay (silently, without showing indicator)
                        scheduleResumeCurrentPlayer(vp)
                        
                        // Update adapter position (this will trigger toggleStripVisibility and update PiP info)
                        adapter?.onPageSelected(position)
                        
                        lastPosition = position
                    }
                }
                
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                    lastScrollState = state
                    
                    // Detect when user starts dragging - pause current video but keep adapter state
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING && !isDragging) {
                        // The state is set to dragging only on the first DRAGGING event. A later
                        // DRAGGING event in the same gesture must not overwrite
                        // wasPlayingBeforeDrag, because by then the player is already paused.
                        isDragging = true
                        // Cancel any pending resume runnable from previous page selection
                        val cancelledRunnable = pendingAutoPlayRunnable
                        if (cancelledRunnable != null) {
                            // A resume still queued from an earlier selection would otherwise
                            // start the video under the user's finger.
                            vp.removeCallbacks(cancelledRunnable)
                            pendingAutoPlayRunnable = null
                        }
                        // Track if the current video was playing before the user started dragging.
                        // Only resume on settle if it WAS playing, so manual user pauses aren't overridden.
                        wasPlayingBeforeDrag = adapter?.isCurrentPlayerPlaying() ?: false
                        // Pause player but DO NOT notify adapter (avoid triggering toggleStripVisibility)
                        adapter?.pauseAllPlayers()
                    } else if (state == ViewPager2.SCROLL_STATE_IDLE && isDragging) {
                        // Scroll finished
                        isDragging = false
                        val currentPos = vp.currentItem
                        // A drag that settles back on the same page triggers no onPageSelected.
                        // The resume is handled here, and only when the video was playing before
                        // the drag.
                        if (currentPos == lastPosition) {
                            // Scroll returned to the same page (partial/cancelled swipe).
                            // onPageSelected will NOT fire in this case, so we handle resume here.
                            if (wasPlayingBeforeDrag) {
                                // Resume directly — no toggleStripVisibility is triggered,
                                // so no play/pause indicator should appear.
                                scheduleResumeCurrentPlayer(vp)
                            }
                        } else {
                            // A drag that settles on another page had its onPageSelected while
                            // dragging, skipped above; the new page is selected here.
                            onPageSelected(currentPos)
                        }
                    }
                }
            })
            
            // Previous children of the container are cleared, so only one reels pager is ever
            // shown in it.
            containerView.removeAllViews()
            containerView.addView(rootView)
            
            // This is assigned last, so a failure partway through activation leaves viewPager
            // null. Pause and release then find no pager to act on.
            this.viewPager = vp
            
        } catch (e: Exception) {
            Log.e(TAG, "Error activating ReelsV2Handler", e)
        }
    }
    
    override fun onPause(owner: LifecycleOwner) {
        onPause()
    }
    
    fun onPause() {
        // A pending delayed resume is cancelled first. Without this it could restart playback
        // after the pause.
        pendingAutoPlayRunnable?.let {
            viewPager?.removeCallbacks(it)
            pendingAutoPlayRunnable = null
        }
        adapter?.onPause()
    }

    fun pausePlayback() {
        pendingAutoPlayRunnable?.let {
            viewPager?.removeCallbacks(it)
            pendingAutoPlayRunnable = null
        }
        // The version with the play/pause indicator is tried first. If it does not report success,
        // the handler falls back to the plain adapter pause.
        if (adapter?.pauseCurrentPlayerWithIndicator() != true) {
            onPause()
        }
    }
    
    override fun onResume(owner: LifecycleOwner) {
        onResume()
    }
    
    fun onResume() {
        adapter?.onResume()
    }

    fun resumePlayback() {
        // Playback resumes with the indicator when possible. If it does not report success, the
        // handler falls back to the plain adapter resume.
        if (adapter?.playCurrentPlayerWithIndicator() != true) {
            onResume()
        }
    }

    /**
     * Only one delayed resume is kept at a time. Each new schedule replaces the previous one, so
     * rapid page changes resume only the latest current player.
     */
    private fun scheduleResumeCurrentPlayer(viewPager: ViewPager2, delayMs: Long = 120) {
        pendingAutoPlayRunnable?.let { viewPager.removeCallbacks(it) }
        pendingAutoPlayRunnable = Runnable {
            adapter?.resumeCurrentPlayer()
            // The field is cleared when the runnable runs, so later cancels do not try to remove a
            // runnable that already ran.
            pendingAutoPlayRunnable = null
        }
        viewPager.postDelayed(pendingAutoPlayRunnable!!, delayMs)
    }
    
    /**
     * Releases the player and detaches the lifecycle observer.
     */
    fun release() {
        // Remove lifecycle observer
        lifecycleOwner?.lifecycle?.removeObserver(this)
        // The observer is removed before the try block. It is detached even if a later cleanup
        // step throws.
        lifecycleOwner = null
        
        try {
            Log.w(TAG, "ReelsV2Handler release")
            
            // A queued resume is cancelled before the adapter is released, so it cannot call into
            // released players.
            pendingAutoPlayRunnable?.let {
                viewPager?.removeCallbacks(it)
                pendingAutoPlayRunnable = null
            }
            
            // Notify all callbacks that the player was closed
            callbacks?.forEach { it.onPlayerClosed() }
            
            // Cleanup adapter and players
            adapter?.release()
            
            // Release content manager
            contentManager?.release()
            
            // Reset UI
            viewPager?.adapter = null
            // The pager's adapter is detached before the references are dropped, so the pager
            // stops binding pages from a released adapter.
            viewPager = null
            
            adapter = null
            contentManager = null
            callbacks = null

        } catch (e: Exception) {
            Log.e(TAG, "Error releasing ReelsV2Handler", e)
        }
    }

    private fun createReelItemFromConfig(
        config: ConfigMain, 
        mediaId: String, 
        msConfig: MediastreamPlayerConfig? = null, 
        playerId: String? = null
    ): ReelItem {
        // Log error if srcList is empty
        if (config.srcList.isEmpty()) {
            Log.e(TAG, "createReelItemFromConfig: srcList is empty for media $mediaId")
        }
        
        // Prefer playlistVideoFormat, then videoFormat if available in srcList, fallback to HLS
        val videoFormat: String
        // If videoFormat is null this becomes the text "null". That text can only match an srcList
        // key with that exact name.
        val preferredFormat = msConfig?.videoFormat.toString()

        // playlistVideoFormat wins even when srcList has no entry for it. The lookup below then
        // falls back to the first available source.
        if (msConfig?.playlistVideoFormat != null) {
            videoFormat = msConfig.playlistVideoFormat.toString()
        } else if (config.srcList.keys.contains(preferredFormat)) {
            videoFormat = preferredFormat
        } else {
            videoFormat = "hls"
        }
        
        // The URL is chosen in this order: the chosen format, then any source, then empty. An
        // empty srcList therefore gives an empty URL.
        var videoUrl = config.srcList[videoFormat] ?: config.srcList.values.firstOrNull() ?: ""
        
        // Add query string like ContinuousPlayer does
        if (videoUrl.isNotEmpty()) {
            val queryString = buildReelsQueryString(context, config, msConfig)
            videoUrl += queryString
        }
        
        // Log error if video URL is empty
        if (videoUrl.isEmpty()) {
            Log.e(TAG, "createReelItemFromConfig: No video URL found for media $mediaId")
        }
        
        // Log warning if media ID is empty
        if (mediaId.isEmpty()) {
            Log.w(TAG, "createReelItemFromConfig: No media ID provided")
        }
        
        return ReelItem(
            id = mediaId,
            title = config.title ?: "",
            thumbnail = config.poster ?: "",
            videoUrl = videoUrl,
            mediaItem = MediaItem.Builder().setUri(videoUrl).setMediaId(mediaId).build(),
            description = config.description,
            date = config.date,
            tags = config.tags,
            config = config,
            msConfig = msConfig
        )
    }
}
