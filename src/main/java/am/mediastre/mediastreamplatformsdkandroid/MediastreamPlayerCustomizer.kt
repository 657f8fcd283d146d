/*
 * Styles and wires the on-screen controls of a media3 PlayerView for a MediastreamPlayer. This
 * covers button visibility and click actions, time bar colors, the label shown under the focused
 * control, the brightness and volume sliders, thumbnail previews while scrubbing, edge margins and
 * D-pad focus order on TV. The three public entry points each call setNormalButtons with their own
 * live/dvr flags; only the VOD/AOD path then adds trick-play previews. setNormalButtons finds
 * every control by id, applies MediastreamPlayerConfig values (these override the API's ConfigMain
 * where both exist) and then hands off to the brightness, volume, focus and margin helpers. The
 * player's sessionBrightness and sessionVolume are written on first initialization and on user
 * slider moves, and read back on later initializations.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.utils.MediastreamTimeBar
import am.mediastre.mediastreamplatformsdkandroid.utils.ThumbnailPreviewLoader
import am.mediastre.mediastreamplatformsdkandroid.utils.isDeviceTV
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.github.rubensousa.previewseekbar.PreviewBar
import com.github.rubensousa.previewseekbar.animator.PreviewFadeAnimator
import kotlin.math.max

/**
 * Holds no state of its own: every call finds views again from the PlayerView it is given and sets
 * their listeners again. Listeners installed with setOn...Listener replace the ones from an
 * earlier call on the same view.
 */
object MediastreamPlayerCustomizer {

    // Entry points per content type
    fun customizeForVodAod(msConfig: MediastreamPlayerConfig?, playerView: PlayerView?, mdstrm: MediastreamPlayer?, mediaInfo: ConfigMain?, prev: Boolean, next: Boolean, localizedContext: Context? = null) {
        // On-demand content passes live=false and dvr=false, so the prev/next and skip-button
        // rules for VOD apply. With a null mdstrm the session values are null and isFirstInit
        // defaults to true, but setNormalButtons then does nothing, because all of its work sits
        // behind an mdstrm != null check.
        setNormalButtons(msConfig, playerView, mdstrm, mediaInfo, false, false, prev, next, localizedContext, sessionBrightness = mdstrm?.sessionBrightness, sessionVolume = mdstrm?.sessionVolume, isFirstInit = mdstrm?.isFirstInitialization ?: true)

        // Setup trick play preview thumbnails for VOD/AOD
        val context = localizedContext ?: playerView?.context
        // Only this entry point sets up previews. setupTrickPlay returns without touching the view
        // when the media has no preview jpg URL, when playerView is null or when there is no
        // context.
        setupTrickPlay(playerView, mediaInfo, context, mdstrm)
    }

    fun customizeForLive(msConfig: MediastreamPlayerConfig?, playerView: PlayerView?, mdstrm: MediastreamPlayer, mediaInfo: ConfigMain?, prev: Boolean, next: Boolean, localizedContext: Context? =null) {
        // The prev and next arguments are not used here; false is passed for both. On non-TV
        // devices the last prev/next block of setNormalButtons therefore hides both playlist
        // buttons.
        setNormalButtons(msConfig, playerView, mdstrm, mediaInfo, true, false, false, false, localizedContext, sessionBrightness = mdstrm.sessionBrightness, sessionVolume = mdstrm.sessionVolume, isFirstInit = mdstrm.isFirstInitialization)
    }

    fun customizeForDvr(msConfig: MediastreamPlayerConfig?, playerView: PlayerView?, mdstrm: MediastreamPlayer, mediaInfo: ConfigMain?,prev: Boolean, next: Boolean, localizedContext: Context? =null) {
        // dvr=true makes setupFocusNavigation choose live-style navigation on TV, unless the
        // player reports isVodCase.
        setNormalButtons(msConfig, playerView, mdstrm, mediaInfo, false, true, false, false, localizedContext, sessionBrightness = mdstrm.sessionBrightness, sessionVolume = mdstrm.sessionVolume, isFirstInit = mdstrm.isFirstInitialization)
    }

    /**
     * Attaches thumbnail previews to the MediastreamTimeBar. It needs four views found by id and
     * returns quietly if any of them is missing, so a layout without the preview views keeps plain
     * scrubbing and its preview container stays as laid out.
     */
    private fun setupTrickPlay(
        playerView: PlayerView?,
        mediaInfo: ConfigMain?,
        context: Context?,
        mdstrm: MediastreamPlayer?
    ) {
        val previewUrl = mediaInfo?.preview?.jpg
        if (previewUrl.isNullOrEmpty() || playerView == null || context == null) return

        val timeBar = playerView.findViewById<MediastreamTimeBar>(R.id.exo_progress) ?: return
        val previewContainer =
            playerView.findViewById<View>(R.id.ms_preview_container) ?: return
        val previewFrameLayout =
            playerView.findViewById<FrameLayout>(R.id.ms_preview_frame_layout) ?: return
        val previewImageView =
            playerView.findViewById<ImageView>(R.id.ms_preview_image) ?: return

        // The container is shown only after all four lookups have succeeded, so a partial layout
        // never shows an empty preview area.
        previewContainer.visibility = View.VISIBLE

        timeBar.attachPreviewView(previewFrameLayout)
        // ThumbnailPreviewLoader gets the image view and the preview JPG URL. The PreviewBar asks
        // this loader for an image as the scrub position changes.
        timeBar.setPreviewLoader(
            ThumbnailPreviewLoader(context, previewImageView, previewUrl)
        )

        // On TV the preview animation is disabled; elsewhere a fade animator is used
        if (context.isDeviceTV()) {
            timeBar.setPreviewAnimationEnabled(false)
        } else {
            timeBar.setPreviewAnimator(PreviewFadeAnimator())
        }

        // Adjust preview X position to keep the image within the player bounds,
        // and keep the controller visible while scrubbing live content.
        val timeBarLoc = IntArray(2)
        // Both location arrays are created once and filled again on each onScrubMove call, so a
        // drag does not allocate on every move event.
        val containerLoc = IntArray(2)
        // Time of the last auto-hide restart, captured by the listener and shared by all of its
        // calls. Because it starts at 0, the first move event always passes the 400 ms check.
        var lastRestartMs = 0L
        timeBar.addOnScrubListener(object : PreviewBar.OnScrubListener {
            override fun onScrubStart(previewBar: PreviewBar) {
            }

            override fun onScrubMove(previewBar: PreviewBar, progress: Int, fromUser: Boolean) {
                // Runs only while the current media item is dynamic (live). It is throttled to one
                // restartControllerAutoHideIfPaused call per 400 ms, so during a continuous drag
                // the call fires about every 400 ms and not on every move.
                if (mdstrm?.msPlayer?.isCurrentMediaItemDynamic == true) {
                    val now = System.currentTimeMillis()

                    if (now - lastRestartMs >= 400L) {
                        lastRestartMs = now
                        mdstrm?.restartControllerAutoHideIfPaused()
                    }
                }

                // The preview is placed relative to its parent, so there is nothing to compute
                // without a View parent. A max of 0 or less returns early, which also keeps the
                // progress/max division below from dividing by zero.
                val container = previewFrameLayout.parent as? View ?: return
                val maxProgress = previewBar.max
                if (maxProgress <= 0) return

                // Window coordinates are read again on every move, so the offset stays correct
                // after layout changes such as rotation or entering fullscreen.
                timeBar.getLocationInWindow(timeBarLoc)
                container.getLocationInWindow(containerLoc)

                val containerWidth = container.width.toFloat()
                val previewWidth = previewFrameLayout.width.toFloat()

                // Scrubber X relative to the container, preview centered on it and clamped
                val scrubberX = (timeBarLoc[0] - containerLoc[0]) + timeBar.width * (progress.toFloat() / maxProgress)
                // coerceAtLeast(0f) keeps the range valid when the preview is wider than its
                // container: the range becomes [0, 0] and coerceIn does not throw for a max below
                // the min.
                val maxX = (containerWidth - previewWidth).coerceAtLeast(0f)
                // Clamping keeps the preview inside the container. At progress 0 the example gives
                // 40 − 80 = −40, which becomes 0. Near the right end with a 1080 px container the
                // value is held at 1080 − 160 = 920.
                previewFrameLayout.translationX = (scrubberX - previewWidth / 2f).coerceIn(0f, maxX)
            }

            override fun onScrubStop(previewBar: PreviewBar) {
            }
        })
    }

    /**
     * Applies every per-content control setting. All of it runs only for a non-null mdstrm, inside
     * one try block: an exception is logged and the method returns, so steps before the failure
     * stay applied and later ones are skipped. Several blocks change visibility that an earlier
     * block set (skip buttons, prev/next, fullscreen toggles), so the order of the blocks decides
     * the final state.
     */
    @OptIn(UnstableApi::class)
    private fun setNormalButtons(
        msConfig: MediastreamPlayerConfig?,
        playerView: PlayerView?,
        mdstrm: MediastreamPlayer?,
        mediaInfo: ConfigMain?,
        live: Boolean,
        dvr: Boolean,
        prev: Boolean,
        next: Boolean,
        localizedContext: Context? = null,
        sessionBrightness: Float? = null,
        sessionVolume: Float? = null,
        isFirstInit: Boolean = true
    )   {
        try {
                if (mdstrm != null) {
                    var oldVolume = 0f
                    
                    // Initialize oldVolume safely
                    val msPlayer = mdstrm.msPlayer
                    if (msPlayer != null) {
                        // A muted player (volume 0) is recorded as 100; otherwise the current
                        // volume is kept. The result goes into setupVolumeSeekBar as its starting
                        // oldVolume.
                        oldVolume = if (msPlayer.volume == 0f) 100f else msPlayer.volume
                    }

                    // Every lookup tolerates a missing view: a null playerView or an id missing
                    // from the layout gives null, and all later calls on that view are skipped
                    // through ?.
                    val icDismiss = playerView?.findViewById<ImageView>(R.id.ic_dismiss)
                    val btnBackTen = playerView?.findViewById<ImageView>(R.id.btn_back_ten)
                    val btnFwdTen = playerView?.findViewById<ImageButton>(R.id.btn_fwd_ten)
                    val prevBtn = playerView?.findViewById<ImageButton>(R.id.prev_btn)
                    val nextBtn = playerView?.findViewById<ImageButton>(R.id.next_btn)
                    val btnSettings = playerView?.findViewById<ImageButton>(R.id.btn_settings)
                    val ivFullscreenOn = playerView?.findViewById<ImageButton>(R.id.btn_fullscreen_on)
                    val ivFullscreenOff = playerView?.findViewById<ImageButton>(R.id.btn_fullscreen_off)
                    // The subtitle button, time bar and play/pause button use media3's own ids.
                    // The other controls use ids from this SDK's layout.
                    val btnSubtitles = playerView?.findViewById<ImageButton>(androidx.media3.ui.R.id.exo_subtitle)
                    val defaultTimeBarView = playerView?.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)
                    val exoPlayPause = playerView?.findViewById<ImageButton>(androidx.media3.ui.R.id.exo_play_pause)
                    val btnBackToLive = playerView?.findViewById<ImageButton>(R.id.btn_back_to_live)

                    // Text label views
                    val txtPlayPause = playerView?.findViewById<TextView>(R.id.txt_play_pause)
                    val txtPrev = playerView?.findViewById<TextView>(R.id.txt_prev)
                    val txtNext = playerView?.findViewById<TextView>(R.id.txt_next)
                    val txtBackTen = playerView?.findViewById<TextView>(R.id.txt_back_ten)
                    val txtFwdTen = playerView?.findViewById<TextView>(R.id.txt_fwd_ten)
                    val txtSettings = playerView?.findViewById<TextView>(R.id.txt_settings)
                    val txtSubtitle = playerView?.findViewById<TextView>(R.id.txt_subtitle)
                    val txtBackToLive = playerView?.findViewById<TextView>(R.id.txt_back_to_live)
                    val txtFullscreenOn = playerView?.findViewById<TextView>(R.id.txt_fullscreen_on)
                    val txtFullscreenOff = playerView?.findViewById<TextView>(R.id.txt_fullscreen_off)

                    // Brightness and Volume SeekBars + Title
                    val seekbarBrightness = playerView?.findViewById<SeekBar>(R.id.seekbarBrightness)
                    val brightLayout = playerView?.findViewById<ConstraintLayout>(R.id.bright_lay)

                    val seekbarVolume = playerView?.findViewById<SeekBar>(R.id.seekBarVolume)

                    val title = playerView?.findViewById<TextView>(R.id.txt_title)

                    // Show/Hide Dismiss button based on config
                        if (msConfig?.showDismissButton == true) {
                            // The button is made focusable and clickable because the D-pad
                            // handlers move focus to it only when it is VISIBLE and isFocusable.
                            icDismiss?.visibility = View.VISIBLE
                            icDismiss?.isFocusable = true
                            icDismiss?.isClickable = true
                            icDismiss?.setOnClickListener {
                                mdstrm.dismissButton()
                            }
                        } else {
                            icDismiss?.visibility = View.GONE
                        }

                        // Configure DefaultTimeBar colors
                        val baseColor = mediaInfo?.player?.base_color
                        // A local color of -1 means none was configured, so setupTimeBarColors
                        // falls back to the API's base_color string. The view's own context is
                        // passed, not the localized one.
                        setupTimeBarColors(defaultTimeBarView, baseColor, msConfig?.baseColor ?: -1, msContext = playerView?.context)

                        // Configure control button click listeners
                        btnBackTen?.setOnClickListener {
                            // Both skips move by 10000 ms. Whether they are visible is decided
                            // further down, by content type and by device.
                            mdstrm.seekBackward(10000)
                        }

                        btnFwdTen?.setOnClickListener {
                            mdstrm.seekForward(10000)
                        }

                        btnSettings?.setOnClickListener {
                            mdstrm.showSettingsMenu()
                        }

                        // Fullscreen On button
                        ivFullscreenOn?.setOnClickListener {
                            // Acts only when the player is not already in fullscreen. A custom
                            // onFullscreenOnClick replaces enterFullscreen completely. The buttons
                            // are swapped in both cases, and focus moves to the Off button so a
                            // D-pad user stays on the toggle.
                            if (!mdstrm.isOnFullscreen()) {
                                // Check for custom callback
                                val onFullscreenOnClick = msConfig?.onFullscreenOnClick
                                if (onFullscreenOnClick != null) {
                                    onFullscreenOnClick.accept(mdstrm)
                                } else {
                                    mdstrm.enterFullscreen()
                                }
                                // Toggle button visibility
                                ivFullscreenOn.visibility = View.GONE
                                ivFullscreenOff?.visibility = View.VISIBLE
                                // Set focus to the fullscreen off button
                                ivFullscreenOff?.requestFocus()
                            }
                        }

                        // Fullscreen Off button
                        ivFullscreenOff?.setOnClickListener {
                            // Check for custom callback
                            val onFullscreenOffClick = msConfig?.onFullscreenOffClick
                            // With a custom callback the buttons swap without checking
                            // isOnFullscreen. The default path exits fullscreen and swaps only
                            // when the player reports fullscreen; otherwise the click does
                            // nothing.
                            if (onFullscreenOffClick != null) {
                                onFullscreenOffClick.accept(mdstrm)
                                // Toggle button visibility
                                ivFullscreenOn?.visibility = View.VISIBLE
                                ivFullscreenOff.visibility = View.GONE
                                // Set focus to the fullscreen on button
                                ivFullscreenOn?.requestFocus()
                            } else {
                                // Default behavior
                                if (mdstrm.isOnFullscreen()) {
                                    mdstrm.exitFullscreen()
                                    // Toggle button visibility
                                    ivFullscreenOn?.visibility = View.VISIBLE
                                    ivFullscreenOff.visibility = View.GONE
                                    // Set focus to the fullscreen on button
                                    ivFullscreenOn?.requestFocus()
                                }
                            }
                        }

                        // Prev/next buttons: TV uses prev as "from the beginning", other devices use playlist navigation
                        val isAndroidTV = playerView?.context?.let { it.isDeviceTV() } ?: false
                        if (isAndroidTV) {
                            // Show rewind button on TV for VOD content or DVR with a window
                            val shouldShowRewindButton = msConfig?.type == MediastreamPlayerConfig.VideoTypes.VOD || 
                                ((msConfig?.dvr == true) && msConfig?.dvrStart != null && msConfig?.dvrEnd != null)
                            
                            if (shouldShowRewindButton) {
                                prevBtn?.visibility = View.VISIBLE
                                prevBtn?.isEnabled = true
                                prevBtn?.setOnClickListener {
                                    // Seek to 0 on Android TV
                                    mdstrm.msPlayer?.seekTo(0)
                                }
                            } else {
                                prevBtn?.visibility = View.GONE
                            }
                            nextBtn?.visibility = View.GONE
                        } else {
                            // A disabled direction stays visible but grayed, disabled and without a
                            // click listener.
                            if (prev){
                                // Example: prev=true and next=false give a white, enabled prev
                                // button and a gray, disabled next button with no click listener.
                                prevBtn?.visibility = View.VISIBLE
                                prevBtn?.isEnabled = true
                                prevBtn?.setColorFilter(Color.WHITE)
                                prevBtn?.setOnClickListener {
                                    mdstrm.playPrev()
                                }
                            }else {
                                prevBtn?.visibility = View.VISIBLE
                                prevBtn?.isEnabled = false
                                prevBtn?.setOnClickListener(null)
                                prevBtn?.setColorFilter(Color.GRAY)
                            }
                            
                            if(next){
                                nextBtn?.visibility = View.VISIBLE
                                nextBtn?.isEnabled = true
                                nextBtn?.setColorFilter(Color.WHITE)
                                nextBtn?.setOnClickListener {
                                    mdstrm.handleNextButtonClick()
                                }
                            } else {
                                nextBtn?.visibility = View.VISIBLE
                                nextBtn?.isEnabled = false
                                nextBtn?.setOnClickListener(null)
                                nextBtn?.setColorFilter(Color.GRAY)
                            }
                            
                            // Runs after both branches and overrides their VISIBLE. An item with
                            // no playlist neighbours therefore shows neither button, and the label
                            // lookup for them never matters.
                            if(next==false && prev==false){
                                nextBtn?.visibility = View.GONE
                                prevBtn?.visibility = View.GONE
                            }
                        }

                    // Title visibility logic
                    val titleText = mediaInfo?.title ?: ""
                    // A missing title becomes empty text; whether it shows is decided separately
                    // below.
                    title?.text = titleText

                    // ENABLE and DISABLE in the config win. NONE uses the API's show_title. A null
                    // showTitle, including a null msConfig, hides the title.
                    val titleVisibility = when (msConfig?.showTitle) {
                        MediastreamPlayerConfig.FlagStatus.ENABLE -> true
                        MediastreamPlayerConfig.FlagStatus.DISABLE -> false
                        MediastreamPlayerConfig.FlagStatus.NONE -> mediaInfo?.player?.show_title ?: false // Fall back to API setting
                        else -> false
                    }

                    title?.isVisible = titleVisibility

                    // Subtitle visibility logic
                    val subtitleVisibility = when (msConfig?.showSubtitles) {
                        MediastreamPlayerConfig.FlagStatus.ENABLE -> true
                        MediastreamPlayerConfig.FlagStatus.DISABLE -> false
                        MediastreamPlayerConfig.FlagStatus.NONE -> mediaInfo?.player?.subtitles ?: false // Fall back to API setting
                        else -> false
                    }
                    btnSubtitles?.isVisible = subtitleVisibility

                    // All controls that show a label when focused
                    val allNormalButtons = listOf(
                        icDismiss,
                        exoPlayPause,
                        prevBtn,
                        nextBtn,
                        btnBackTen,
                        btnFwdTen,
                        btnSettings,
                        ivFullscreenOn,
                        ivFullscreenOff,
                        btnSubtitles,
                        btnBackToLive,
                        defaultTimeBarView
                    )

                    // Setup text labels with localized strings - use localizedContext or playerView context
                    val context = localizedContext ?: playerView?.context
                    txtPrev?.text = context?.getString(R.string.from_the_beginning) ?: "From the beginning"
                    txtBackTen?.text = context?.getString(R.string.rewind) ?: "Rewind"
                    txtFwdTen?.text = context?.getString(R.string.forward) ?: "Forward"
                    txtNext?.text = context?.getString(R.string.next) ?: "Next"
                    txtSettings?.text = context?.getString(R.string.settings) ?: "Settings"
                    txtSubtitle?.text = context?.getString(R.string.audio_and_subtitles) ?: "Audio and subtitles"
                    txtBackToLive?.text = context?.getString(R.string.back_to_live) ?: "Back to live"
                    txtFullscreenOn?.text = context?.getString(R.string.fullscreen) ?: "Fullscreen"
                    txtFullscreenOff?.text = context?.getString(R.string.exit_fullscreen) ?: "Exit Fullscreen"

                    // Set up player listener to update play/pause button
                    mdstrm.msPlayer?.addListener(PlayerStateListener(exoPlayPause, localizedContext, playerView, txtPlayPause))

                    // All text label views for easy hiding
                    val allTextLabels = listOf(
                        txtPlayPause, txtPrev, txtNext, txtBackTen, txtFwdTen,
                        txtSettings, txtSubtitle, txtBackToLive,
                        txtFullscreenOn, txtFullscreenOff
                    )

                    // When a button gains focus: hide all labels, then show only this button's label
                    fun updateFocusLabels(focusedButton: View?) {
                        // INVISIBLE, not GONE, keeps each label's space in the layout, so showing
                        // one label does not move the buttons around it.
                        allTextLabels.forEach { it?.visibility = View.INVISIBLE }

                        // Then show the label for the focused button
                        when (focusedButton) {
                            exoPlayPause -> {
                                // The label is worked out at focus time from isPlaying. Later
                                // changes are handled by PlayerStateListener, which uses
                                // playWhenReady.
                                val isPlaying = mdstrm.msPlayer?.isPlaying ?: false
                                val context = localizedContext ?: playerView?.context
                                txtPlayPause?.text = if (isPlaying) {
                                    context?.getString(R.string.pause) ?: "Pause"
                                } else {
                                    context?.getString(R.string.play) ?: "Play"
                                }
                                txtPlayPause?.visibility = View.VISIBLE
                            }
                            prevBtn -> {
                                txtPrev?.visibility = View.VISIBLE
                            }
                            nextBtn -> {
                                txtNext?.visibility = View.VISIBLE
                            }
                            btnBackTen -> {
                                txtBackTen?.visibility = View.VISIBLE
                            }
                            btnFwdTen -> {
                                txtFwdTen?.visibility = View.VISIBLE
                            }
                            btnSettings -> {
                                txtSettings?.visibility = View.VISIBLE
                            }
                            btnSubtitles -> {
                                txtSubtitle?.visibility = View.VISIBLE
                            }
                            btnBackToLive -> {
                                txtBackToLive?.visibility = View.VISIBLE
                            }
                            ivFullscreenOn -> {
                                txtFullscreenOn?.visibility = View.VISIBLE
                            }
                            ivFullscreenOff -> {
                                txtFullscreenOff?.visibility = View.VISIBLE
                            }
                        }
                    }

                    // Set up focus listeners once during initialization
                    allNormalButtons.forEach { button ->
                        button?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                            if (hasFocus) {
                                // Each focus gain calls restartControllerAutoHideIfPaused and then
                                // shows the matching label. Losing focus does nothing, because the
                                // next focused control clears all labels first.
                                mdstrm.restartControllerAutoHideIfPaused()
                                updateFocusLabels(button)
                            }
                        }
                    }

                    // A null context gives false here, so the fullscreen toggles keep their layout
                    // state. On TV this block is skipped as well.
                    val isNotTV = playerView?.context?.let { !it.isDeviceTV() } ?: false
                    if (isNotTV) {
                        // On non-TV devices show the fullscreen toggle matching the current state
                        ivFullscreenOn?.isVisible = !mdstrm.isOnFullscreen() && (msConfig?.showFullScreenButton == true)
                        ivFullscreenOff?.isVisible = mdstrm.isOnFullscreen()
                    }

                    // Brightness is set up first, then volume. Both get the session values the
                    // caller read from mdstrm, and isFirstInit decides whether those values are
                    // read or written.
                    setupBrightnessSeekBar(seekbarBrightness, playerView, mdstrm, msConfig, brightLayout, sessionBrightness, isFirstInit = isFirstInit)
                    oldVolume = setupVolumeSeekBar(seekbarVolume, mdstrm, oldVolume, msConfig, mediaInfo, sessionVolume, isFirstInit = isFirstInit)

                    // Show volume control container only in fullscreen
                    val volumeControlContainer = playerView?.findViewById<LinearLayout>(R.id.volume_control_container)
                    // Set on every call, so running this again after a fullscreen change shows or
                    // hides the container to match.
                    volumeControlContainer?.isVisible = mdstrm.isOnFullscreen()

                    // Skip buttons: for live content only when DVR is enabled
                    if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE) {
                        if (msConfig.dvr == true) {
                            btnFwdTen?.visibility = View.VISIBLE
                            btnBackTen?.visibility = View.VISIBLE
                        } else {
                            btnFwdTen?.visibility = View.GONE
                            btnBackTen?.visibility = View.GONE
                        }
                    } else {
                        btnFwdTen?.visibility = View.VISIBLE
                        btnBackTen?.visibility = View.VISIBLE
                    }
                    
                    // Hide skip buttons on TV for VOD content
                    val isTVDevice = playerView?.context?.let { it.isDeviceTV() } ?: false
                    // Runs after the block above, so on TV a VOD item ends with both skips GONE
                    // even though they were just made visible. On TV, VOD seeking then uses the
                    // prev button (seek to 0) and the time bar.
                    if (isTVDevice) {
                        if (msConfig?.type == MediastreamPlayerConfig.VideoTypes.VOD) {
                            btnFwdTen?.visibility = View.GONE
                            btnBackTen?.visibility = View.GONE
                        }
                    }

                    // Check if device is TV for D-pad navigation
                    val isTVForFocus = playerView?.context?.let { it.isDeviceTV() } ?: false
                    // D-pad key handlers are installed only on TV. On other devices focus moves
                    // use the default system focus search.
                    if (isTVForFocus) {
                        // Setup focus navigation for TV
                        setupFocusNavigation(
                            mdstrm, msConfig, live, dvr,
                            icDismiss, exoPlayPause, prevBtn, btnBackToLive, btnBackTen, btnFwdTen,
                            btnSubtitles, btnSettings, defaultTimeBarView, subtitleVisibility
                        )
                    }

                    // Apply edge-safe margins to buttons
                    if (msConfig?.applyEdgeSafeMargins == true) {
                        applySafeMarginsToButtons(playerView, mdstrm)
                    }
                }

        } catch (e: Exception) {
            // Only the message is logged. The view is left with whatever the try block had applied
            // before the exception.
            Log.e("MediaStreamPlayerCustomizer", "Error setting up controls: ${e.message}")
            return
        }
    }

    /**
     * Installs a window-insets listener on the player view. The listener gives the dismiss button
     * (or the title) a left margin and the cast button a right margin, each at least 6 dp, so they
     * clear system bars and display cutouts.
     */
    private fun applySafeMarginsToButtons(playerView: PlayerView?, mdstrm: MediastreamPlayer?) {
        try {
            if (playerView != null) {
                val context = playerView.context
                val density = context.resources.displayMetrics.density
                val desiredSafeMarginDp = 6 // 6dp desired safe margin
                // Example: at density 2.75, 6 × 2.75 = 16.5, truncated to 16 px.
                val minSafeMarginPx = (desiredSafeMarginDp * density).toInt()
                // The listener runs on every insets dispatch (rotation, system bars appearing,
                // cutout changes), so the margins follow the current insets. Only the left and
                // right margins change; top and bottom are written back with the values they
                // already had.
                ViewCompat.setOnApplyWindowInsetsListener(playerView) { _, insets ->
                    val safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())

                    // Apply left margin to dismiss button, or to the title when the dismiss button is hidden
                    val dismissButton = playerView.findViewById<ImageView>(R.id.ic_dismiss)
                    val titleText = playerView.findViewById<TextView>(R.id.txt_title)

                    // The larger of the inset and the minimum wins: a left inset of 0 gives 16 px
                    // in the example, and an 88 px cutout gives 88 px.
                    val leftMargin = max(safeInsets.left, minSafeMarginPx)
                    
                    // Only one view gets the left margin: the dismiss button when it is VISIBLE,
                    // otherwise the title.
                    if (dismissButton?.visibility == View.VISIBLE) {
                        val dismissLayoutParams = dismissButton.layoutParams as? ViewGroup.MarginLayoutParams
                        if (dismissLayoutParams != null) {
                            val originalTopMargin = dismissLayoutParams.topMargin
                            val originalBottomMargin = dismissLayoutParams.bottomMargin
                            dismissLayoutParams.leftMargin = leftMargin
                            dismissLayoutParams.topMargin = originalTopMargin
                            dismissLayoutParams.bottomMargin = originalBottomMargin
                            // Assigning layoutParams back is what makes the view lay out again
                            // with the new margin.
                            dismissButton.layoutParams = dismissLayoutParams
                        }
                    } else {
                        if(titleText!=null) {
                            val titleLayoutParams = titleText.layoutParams as? ViewGroup.MarginLayoutParams
                            if (titleLayoutParams != null) {
                                val originalTopMargin = titleLayoutParams.topMargin
                                val originalBottomMargin = titleLayoutParams.bottomMargin
                                titleLayoutParams.leftMargin = leftMargin
                                titleLayoutParams.topMargin = originalTopMargin
                                titleLayoutParams.bottomMargin = originalBottomMargin
                                titleText.layoutParams = titleLayoutParams
                            }
                        }
                    }

                    // Apply right margin to Cast button
                    val rightMargin = max(safeInsets.right, minSafeMarginPx)
                    // When the player has no media route button, no right margin is applied.
                    val castButton = mdstrm?.getMediaRouteButton()
                    if (castButton != null) {
                        val castLayoutParams = castButton.layoutParams as? ViewGroup.MarginLayoutParams
                        if (castLayoutParams != null) {
                            val originalTopMargin = castLayoutParams.topMargin
                            val originalBottomMargin = castLayoutParams.bottomMargin
                            castLayoutParams.rightMargin = rightMargin
                            castLayoutParams.topMargin = originalTopMargin
                            castLayoutParams.bottomMargin = originalBottomMargin
                            castButton.layoutParams = castLayoutParams
                        }
                    }
                    // The insets are returned unconsumed, so child views still receive them.
                    insets
                }
                // Asks for an immediate dispatch, so the margins apply now and not only at the
                // next insets change.
                ViewCompat.requestApplyInsets(playerView)
            }
        } catch (e: Exception) {
            Log.e("MediaStreamPlayerCustomizer", "Error applying safe margins: ${e.message}")
        }
    }

    /**
     * The local color takes priority over the API color.
     */
    @OptIn(UnstableApi::class)
    fun setupTimeBarColors(defaultTimeBar: DefaultTimeBar?, apiBaseColor: String?, localBaseColor: Int, opacityPercentage: Float = 30f, msContext: Context?) {
        // Determine final base color (null if none provided)
        val baseColorInt = when {
            // -1 is the marker for no local color. As an ARGB int it equals opaque white, which
            // this marker therefore hides. Any other local value beats the API string, which
            // parseColor accepts in forms such as #RRGGBB or #AARRGGBB.
            localBaseColor != -1 -> localBaseColor
            // A malformed API color counts as none.
            !apiBaseColor.isNullOrEmpty() -> runCatching { Color.parseColor(apiBaseColor) }.getOrNull()
            else -> null
        }

        // If no base color provided, skip customization
        if (baseColorInt == null) return

        // Calculate buffered color (baseColor with opacity)
        val alphaValue = (opacityPercentage / 100f * 255).toInt()
        // 30% of 255 is 76.5, truncated to an alpha of 76. This replaces the base color's own
        // alpha.
        val bufferedColorInt = ColorUtils.setAlphaComponent(baseColorInt, alphaValue)
        Log.e("MediastreamPlayerCustomizer", "forceSeekbarPosition: Called from setupTimeBarColors:: bufferedColorInt: $bufferedColorInt, baseColorInt: $baseColorInt, alphaValue: $alphaValue, opacityPercentage: $opacityPercentage, apiBaseColor: $apiBaseColor, localBaseColor: $localBaseColor")
        // With a context, buffered and unplayed both use the dvr_unplayed_color resource and the
        // scrubber uses a darker shade. Without one, scrubber and played use the base color and
        // buffered uses the translucent copy.
        if (msContext != null) {
            if (defaultTimeBar != null) {

                // Apply colors to DefaultTimeBar
                // Scrubber uses a 30% darker shade of the base color
                val darkerColor = Color.rgb(
                    (Color.red(baseColorInt) * 0.7f).toInt(),
                    (Color.green(baseColorInt) * 0.7f).toInt(),
                    (Color.blue(baseColorInt) * 0.7f).toInt()
                )
                // Example for #FF8040: red 255 × 0.7 = 178.5 → 178, green 128 × 0.7 = 89.6 → 89,
                // blue 64 × 0.7 = 44.8 → 44. Color.rgb also makes the result fully opaque.
                defaultTimeBar.setPlayedColor(baseColorInt)
                defaultTimeBar.setBufferedColor(ContextCompat.getColor(msContext,R.color.dvr_unplayed_color))
                defaultTimeBar.setUnplayedColor(ContextCompat.getColor(msContext,R.color.dvr_unplayed_color))
                defaultTimeBar.setScrubberColor(darkerColor)
            }
        }
        else {
            defaultTimeBar?.setScrubberColor(baseColorInt)
            defaultTimeBar?.setPlayedColor(baseColorInt)
            // Set buffered color with the configured opacity
            defaultTimeBar?.setBufferedColor(bufferedColorInt)
        }

    }

    /**
     * Sets up the brightness slider (0–100) as a control for the window's screenBrightness
     * (0.0–1.0). On first init it reads the current level and stores it in the session. On later
     * inits it applies the session value back to the window. In both cases it installs a listener
     * that changes the window as the slider moves.
     */
    private fun setupBrightnessSeekBar(
        seekbarBrightness: SeekBar?,
        playerView: PlayerView?,
        mdstrm: MediastreamPlayer?,
        msConfig: MediastreamPlayerConfig?,
        brightLayout: ConstraintLayout?,
        sessionBrightness: Float? = null,
        isFirstInit: Boolean = true
    ) {
        // The context comes from mdstrm, not from playerView. Window brightness is read or changed
        // only when it is an Activity.
        val context = mdstrm?.context

        // Show/hide brightness layout based on config and fullscreen state
        brightLayout?.isVisible = (msConfig?.showBrightnessBar == true) &&
            msConfig.playerType != MediastreamPlayerConfig.PlayerType.AUDIO &&
            (mdstrm?.isOnFullscreen() == true)

        // Visibility is set before this return, so the layout is still shown or hidden even when
        // the seek bar itself is missing.
        if (seekbarBrightness == null) return

        seekbarBrightness.max = 100
        // Use session brightness if available, otherwise get system brightness
        val brightness = when {
            isFirstInit -> {
                // FIRST INIT: Get initial brightness and persist it to session
                if (context != null) {
                    if (context is Activity) {
                        val window = context.window
                        val lp = window?.attributes
                        val windowBrightness = lp?.screenBrightness ?: -1f

                        // A window value of -1 means no override. Then the system setting (0–255,
                        // or 128 if unreadable) is scaled with integer math: 128 × 100 / 255 = 50,
                        // and 255 gives 100. An override such as 0.8 gives 80.
                        if (windowBrightness == -1f) {
                            // Get system brightness if window brightness is default
                            val systemBrightness = Settings.System.getInt(
                                context.contentResolver,
                                Settings.System.SCREEN_BRIGHTNESS,
                                128
                            )
                            (systemBrightness * 100 / 255)
                        } else {
                            (windowBrightness * 100).toInt()
                        }
                    } else {
                        // Default to 50% if no Activity context
                        50
                    }
                } else {
                    // Default to 50% if no context available
                    50
                }
            }
            // On later inits the session fraction is scaled back to the slider range, for example
            // 0.35 → 35. Without a session value the slider falls back to 50.
            sessionBrightness != null -> {
                // SUBSEQUENT INITS: Use session brightness
                (sessionBrightness * 100).toInt()
            }
            else -> 50 // Fallback
        }

        // Set before this call's listener is attached, so the new listener does not react to it.
        // On a repeated call the earlier listener is still attached and receives the change with
        // fromUser=false.
        seekbarBrightness.progress = brightness

        // FIRST INIT: Persist initial brightness to session
        if (isFirstInit) {
            // The value is stored as a fraction, for example 50 → 0.5. The window is not changed,
            // so it keeps its current brightness.
            mdstrm?.sessionBrightness = brightness / 100f
        } else {
            // SUBSEQUENT INITS: Apply session brightness to window
            if (context is Activity) {
                // Later inits push the session value onto the window, clamped to 1–100: 35 gives
                // 0.35, and a stored 0 gives 0.01.
                val brightnessValue = brightness.coerceIn(1, 100) / 100f
                val window = context.window
                val lp = window?.attributes
                if (lp != null) {
                    lp.screenBrightness = brightnessValue
                }
                // Assigning the attributes back to the window is what makes the new brightness
                // take effect.
                window?.attributes = lp
            }
        }

        // Set up brightness seek bar change listener
        seekbarBrightness.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (context is Activity) {
                    // Progress 0 and progress 1 both give 0.01; otherwise progress 57 gives 0.57.
                    val brightnessValue = if(progress!=0){
                        progress.coerceIn(1, 100) / 100f // Ensure it's between 0.01 and 1.0
                    }else{
                        0.01f
                    }
                    val window = context.window
                    val lp = window?.attributes
                    if (lp != null) {
                        lp.screenBrightness = brightnessValue
                    }
                    window?.attributes = lp

                    // Persist brightness to session whenever it changes from user interaction
                    if (fromUser && mdstrm != null) {
                        mdstrm.sessionBrightness = brightnessValue
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Sets the player volume and the slider for this initialization and installs the slider
     * listener. The player and the session hold volume as a 0–1 fraction; the slider uses 0–100.
     * With no seek bar the given oldVolume is returned and the player volume is not touched.
     */
    private fun setupVolumeSeekBar(
        seekbarVolume: SeekBar?,
        mdstrm: MediastreamPlayer?,
        initialOldVolume: Float,
        msConfig: MediastreamPlayerConfig?,
        mediaInfo: ConfigMain?,
        sessionVolume: Float? = null,
        isFirstInit: Boolean = true
    ): Float {
        var oldVolume = initialOldVolume
        if (seekbarVolume == null) return oldVolume

        seekbarVolume.max = 100
        // Use session volume if available, otherwise get config/media volume
        val volume = when {
            isFirstInit -> {
                // FIRST INIT: Get initial volume and persist it to session
                when {
                    // A config volume of -1 means use the API's 0–100 volume: 70 → 0.7, and a
                    // missing value → 1.0. Any other config value is clamped the same way: 150 →
                    // 1.0, null → 1.0. With no config the volume is 1.0.
                    msConfig?.volume == -1f ->
                        (mediaInfo?.player?.volume?.toFloat() ?: 100f).coerceIn(0f, 100f) / 100f
                    msConfig != null ->
                        (msConfig.volume ?: 100f).coerceIn(0f, 100f) / 100f
                    else -> 1f
                }
            }
            // The session value is already a 0–1 fraction and is used as is.
            sessionVolume != null -> {
                // SUBSEQUENT INITS: Use session volume (from user's previous interaction)
                sessionVolume
            }
            else -> {
                // Fallback: use current player volume
                mdstrm?.msPlayer?.volume ?: 1f
            }
        }

        // Apply volume; on first init also persist it
        mdstrm?.msPlayer?.volume = volume
        // Only the first init writes the session value. Later inits read it above, so it stays
        // unchanged.
        if (isFirstInit) {
            mdstrm?.sessionVolume = volume
        }

        // UI: Set seekbar value from actual player volume
        val actualPlayerVolume = mdstrm?.msPlayer?.volume ?: 1f
        // The slider shows what the player actually holds after the assignment, for example 0.5 →
        // 50.
        val uiProgress = (actualPlayerVolume * 100).toInt()
        seekbarVolume.progress = uiProgress

        // Set up seek bar change listener
        seekbarVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Every change, from the user or from code, sets the player volume: progress 35 →
            // 0.35.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Update player volume
                mdstrm?.msPlayer?.volume = progress / 100f

                // Persist volume to session only when fromUser is true (user interaction)
                if (fromUser && mdstrm != null) {
                    mdstrm.sessionVolume = progress / 100f
                }

                // Update icon based on volume level
                if (mdstrm?.msPlayer?.volume == 0f) {
                    oldVolume = 100f
                    seekBar.thumb = seekBar.context.getDrawable(R.drawable.ic_volume_mute)
                } else {
                    seekBar.thumb = seekBar.context.getDrawable(R.drawable.seek_thumb_volume)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Checked again on release, so the thumb matches the volume the drag ended on.
                if (mdstrm?.msPlayer?.volume == 0f) {
                    oldVolume = 100f
                    seekBar.thumb = seekBar.context.getDrawable(R.drawable.ic_volume_mute)
                } else {
                    seekBar.thumb = seekBar.context.getDrawable(R.drawable.seek_thumb_volume)
                }
            }
        })

        // The initial thumb is set from the actual player volume, so a muted player opens with the
        // mute icon.
        seekbarVolume.thumb = if (actualPlayerVolume == 0f) {
            seekbarVolume.context.getDrawable(R.drawable.ic_volume_mute)
        } else {
            seekbarVolume.context.getDrawable(R.drawable.seek_thumb_volume)
        }
        return oldVolume
    }

    /**
     * Chooses the D-pad layout for TV. Live or DVR content gets live navigation with a
     * back-to-live button, unless the player reports isVodCase. Everything else gets VOD
     * navigation with the prev button. Errors are logged and leave earlier key listeners in place.
     */
    private fun setupFocusNavigation(
        mdstrm: MediastreamPlayer?,
        msConfig: MediastreamPlayerConfig?,
        live: Boolean,
        dvr: Boolean,
        icDismiss: ImageView?,
        exoPlayPause: ImageButton?,
        prevBtn: ImageButton?,
        btnBackToLive: ImageButton?,
        btnBackTen: ImageView?,
        btnFwdTen: ImageButton?,
        btnSubtitles: ImageButton?,
        btnSettings: ImageButton?,
        defaultTimeBarView: DefaultTimeBar?,
        isSubTitleEnabled: Boolean
    ) {
        try {
            // Example: a LIVE config with dvr=true counts as DVR even when called through
            // customizeForLive, where dvr is false.
            val isLiveWithDvr = msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig.dvr == true

            // Live/DVR content uses live navigation unless the player treats it as VOD
            if (live || dvr || isLiveWithDvr) {
                // isVodCase true sends live or DVR content to the VOD layout, which has the prev
                // button instead of back-to-live.
                if(mdstrm?.isVodCase() == true) {
                    setupVodFocusNavigation(
                        mdstrm, icDismiss, exoPlayPause, prevBtn, btnBackTen, btnFwdTen, btnSubtitles, btnSettings,
                        defaultTimeBarView, isSubTitleEnabled
                    )
                } else {
                    // The DVR flag passed on is true for the DVR entry point or a LIVE config with
                    // dvr enabled.
                    setupLiveFocusNavigation(
                        mdstrm, icDismiss, exoPlayPause, btnBackToLive, btnBackTen, btnFwdTen,
                        btnSubtitles, btnSettings, defaultTimeBarView, dvr || isLiveWithDvr, isSubTitleEnabled
                    )
                }
            } else {
                // For VOD and AOD, use standard focus navigation
                setupVodFocusNavigation(
                    mdstrm, icDismiss, exoPlayPause, prevBtn, btnBackTen, btnFwdTen, btnSubtitles, btnSettings,
                    defaultTimeBarView, isSubTitleEnabled
                )
            }
        } catch (e: Exception) {
            Log.e("MediaStreamPlayerCustomizer", "Error setting up focus navigation: ${e.message}")
        }
    }

    /**
     * Only passes its arguments through to setupDynamicLiveFocusNavigation.
     */
    private fun setupLiveFocusNavigation(
        mdstrm: MediastreamPlayer?,
        icDismiss: ImageView?,
        exoPlayPause: ImageButton?,
        btnBackToLive: ImageButton?,
        btnBackTen: ImageView?,
        btnFwdTen: ImageButton?,
        btnSubtitles: ImageButton?,
        btnSettings: ImageButton?,
        defaultTimeBarView: DefaultTimeBar?,
        isDvr: Boolean,
        isSubTitleEnabled: Boolean
    ) {
        // Live and DVR content share the same dynamic navigation
        setupDynamicLiveFocusNavigation(
            mdstrm, icDismiss, exoPlayPause, btnBackToLive, btnBackTen, btnFwdTen,
            btnSubtitles, btnSettings, defaultTimeBarView, isDvr, isSubTitleEnabled
        )
    }

    /**
     * Only passes its arguments through to setupDynamicVodFocusNavigation.
     */
    private fun setupVodFocusNavigation(
        mdstrm: MediastreamPlayer?,
        icDismiss: ImageView?,
        exoPlayPause: ImageButton?,
        prevBtn: ImageButton?,
        btnBackTen: ImageView?,
        btnFwdTen: ImageButton?,
        btnSubtitles: ImageButton?,
        btnSettings: ImageButton?,
        defaultTimeBarView: DefaultTimeBar?,
        isSubTitleEnabled: Boolean
    ) {
        // Dynamic navigation works whether the Previous button is enabled or disabled
        setupDynamicVodFocusNavigation(
            mdstrm, icDismiss, exoPlayPause, prevBtn, btnBackTen, btnFwdTen,
            btnSubtitles, btnSettings, defaultTimeBarView, isSubTitleEnabled
        )
    }

    /**
     * D-pad navigation for VOD controls; hidden or disabled buttons are skipped.
     */
    private fun setupDynamicVodFocusNavigation(
        mdstrm: MediastreamPlayer?,
        icDismiss: ImageView?,
        exoPlayPause: ImageButton?,
        prevBtn: ImageButton?,
        backwardBtn: ImageView?,
        forwardBtn: ImageButton?,
        subtitleBtn: ImageButton?,
        settingsBtn: ImageButton?,
        defaultTimeBarView: DefaultTimeBar?,
        isSubTitleEnabled: Boolean
    ) {
        // Create complete list of all possible buttons once
        val allButtons = listOfNotNull(exoPlayPause, prevBtn, backwardBtn, forwardBtn, subtitleBtn, settingsBtn)

        // Setup each button with its specific navigation logic
        allButtons.forEach { button ->
            button.setOnKeyListener { view, keyCode, keyEvent ->
                // Check if next overlay is visible - if so, disable all navigation
                if (mdstrm?.isNextOverlayVisible == true) {
                    // Returning false gives the key to the default handling, so none of these
                    // custom moves happen while the next overlay is visible.
                    return@setOnKeyListener false
                }

                // Check if ITG is visible and consuming the event
                val itgView = mdstrm?.mITGComponent?.itgOverlayView
                // When the ITG overlay can consume this key, false lets the event go on past this
                // listener.
                if (itgView != null && itgView.isKeyEventConsumable(keyEvent)) {
                    return@setOnKeyListener false
                }

                // Only ACTION_DOWN moves focus. Key-up events and keys not listed return false.
                // Left and right follow the listOfNotNull order: play/pause, prev, back, forward,
                // subtitles, settings.
                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Focus the time bar for TV seeking when it is focusable and visible
                            Log.w("MediaStreamPlayerCustomizer", "Default time bar visibility: ${defaultTimeBarView?.visibility}")
                            // Up goes to the time bar when it is focusable and visible, or else to
                            // a visible, focusable dismiss button. If neither is possible the key
                            // is still consumed, so focus stays where it is.
                            if (defaultTimeBarView != null &&
                                defaultTimeBarView.isFocusable &&
                                defaultTimeBarView.visibility == View.VISIBLE) {
                                Log.w("MediaStreamPlayerCustomizer", "Default time bar requested focus")
                                defaultTimeBarView.requestFocus()
                                return@setOnKeyListener true
                            } else if (icDismiss?.visibility == View.VISIBLE && icDismiss?.isFocusable == true) {
                                icDismiss.requestFocus()
                                return@setOnKeyListener true
                            }
                            return@setOnKeyListener true // Consume event, don't move focus
                        }
                        // Example: from back (index 2) with prev disabled, LEFT skips prev and
                        // lands on play/pause. From play/pause nothing lies to the left, so focus
                        // wraps to the last enabled button. If that button is the current one, the
                        // key falls through to false.
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Try to move to visible/enabled element on the left
                            val previousElement = findPreviousEnabledButton(view, allButtons)
                            if (previousElement != null) {
                                previousElement.requestFocus()
                                return@setOnKeyListener true
                            } else {
                                // Wrap to last enabled button
                                val lastButton = findLastEnabledButton(allButtons)
                                if (lastButton != null && lastButton != view) {
                                    lastButton.requestFocus()
                                    return@setOnKeyListener true
                                }
                            }
                        }
                        // The mirror of LEFT: the nearest enabled button to the right, otherwise a
                        // wrap to the first enabled one.
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Try to move to visible/enabled element on the right
                            val nextElement = findNextEnabledButton(view, allButtons)
                            if (nextElement != null) {
                                nextElement.requestFocus()
                                return@setOnKeyListener true
                            } else {
                                // Wrap to first enabled button
                                val firstButton = findFirstEnabledButton(allButtons)
                                if (firstButton != null && firstButton != view) {
                                    firstButton.requestFocus()
                                    return@setOnKeyListener true
                                }
                            }
                        }
                    }
                }
                false
            }
        }

        // Setup dismiss button navigation
        icDismiss?.setOnKeyListener { _, keyCode, keyEvent ->
            // Check if next overlay is visible - if so, disable all navigation
            if (mdstrm?.isNextOverlayVisible == true) {
                // Same overlay guard as the row buttons.
                return@setOnKeyListener false
            }

            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    // Down from dismiss goes to the time bar, or else to the first enabled row
                    // button. If neither exists, the key falls through to false.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Move down to the time bar when it is focusable and visible
                        if (defaultTimeBarView != null &&
                            defaultTimeBarView.isFocusable &&
                            defaultTimeBarView.visibility == View.VISIBLE) {
                            defaultTimeBarView.requestFocus()
                            return@setOnKeyListener true
                        } else {
                            // Fall back to first enabled button
                            val firstButton = findFirstEnabledButton(allButtons)
                            if (firstButton != null) {
                                firstButton.requestFocus()
                                return@setOnKeyListener true
                            }
                        }
                    }
                    // Sideways keys are consumed, so focus cannot leave the dismiss button to the
                    // left or right.
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // No action - stay in place
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }

        // Setup DefaultTimeBar navigation
        defaultTimeBarView?.setOnKeyListener { _, keyCode, keyEvent ->
            // Check if next overlay is visible - if so, disable all navigation
            if (mdstrm?.isNextOverlayVisible == true) {
                return@setOnKeyListener false
            }

            // Check if ITG is visible and consuming the event
            val itgView = mdstrm?.mITGComponent?.itgOverlayView
            if (itgView != null && itgView.isKeyEventConsumable(keyEvent)) {
                return@setOnKeyListener false
            }

            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    // The time bar is the top item when dismiss is hidden, so UP is consumed
                    // either way.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Try to move to dismiss button if enabled and visible
                        if (icDismiss?.visibility == View.VISIBLE && icDismiss?.isFocusable == true) {
                            icDismiss.requestFocus()
                            return@setOnKeyListener true
                        } else {
                            // If dismiss button not available, consume event (DefaultTimeBar is top item)
                            return@setOnKeyListener true
                        }
                    }
                    // Down goes to the first enabled button. LEFT and RIGHT are not handled here
                    // and return false, which leaves them to DefaultTimeBar's own key handling for
                    // seeking.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Navigate to first enabled button below
                        val firstButton = findFirstEnabledButton(allButtons)
                        if (firstButton != null) {
                            firstButton.requestFocus()
                            return@setOnKeyListener true
                        }
                    }
                }
            }
            false
        }
    }

    /**
     * Live version of the D-pad layout. The row order is play/pause, back, forward, back-to-live,
     * subtitles, settings, with left/right wrapping as in the VOD layout. Dismiss and the time bar
     * sit above the row.
     */
    private fun setupDynamicLiveFocusNavigation(
        mdstrm: MediastreamPlayer?,
        icDismiss: ImageView?,
        exoPlayPause: ImageButton?,
        btnBackToLive: ImageButton?,
        btnBackTen: ImageView?,
        btnFwdTen: ImageButton?,
        btnSubtitles: ImageButton?,
        btnSettings: ImageButton?,
        defaultTimeBarView: DefaultTimeBar?,
        isDvr: Boolean,
        isSubTitleEnabled: Boolean
    ) {
        // Create complete list of all possible buttons once for live content
        val allButtons = listOfNotNull(exoPlayPause, btnBackTen, btnFwdTen, btnBackToLive, btnSubtitles, btnSettings)

        // Setup each button with its specific navigation logic
        allButtons.forEach { button ->
            button.setOnKeyListener { view, keyCode, keyEvent ->
                // Check if next overlay is visible - if so, disable all navigation
                if (mdstrm?.isNextOverlayVisible == true) {
                    // While the next overlay is visible, every key passes to the default handling.
                    return@setOnKeyListener false
                }

                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        // Same order as VOD: time bar, then dismiss, otherwise the key is consumed
                        // with focus unchanged.
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Focus the time bar for TV seeking when it is focusable and visible
                            if (defaultTimeBarView != null &&
                                defaultTimeBarView.isFocusable &&
                                defaultTimeBarView.visibility == View.VISIBLE) {
                                Log.w("MediaStreamPlayerCustomizer", "Default time bar visibility 1: isEnabled:  ${defaultTimeBarView.isEnabled}")
                                defaultTimeBarView.requestFocus()
                                return@setOnKeyListener true
                            } else if (icDismiss?.visibility == View.VISIBLE && icDismiss?.isFocusable == true) {
                                icDismiss.requestFocus()
                                return@setOnKeyListener true
                            }
                            return@setOnKeyListener true // Consume event
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // Down is left to the system's default focus search from the row.
                            return@setOnKeyListener false
                        }
                        // Skips hidden or disabled controls, such as a GONE back-to-live or skip
                        // button, and wraps when nothing lies to the left.
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Try to move to enabled element on the left
                            val previousElement = findPreviousEnabledButton(view, allButtons)
                            if (previousElement != null) {
                                previousElement.requestFocus()
                                return@setOnKeyListener true
                            } else {
                                // Wrap to last enabled button
                                val lastButton = findLastEnabledButton(allButtons)
                                if (lastButton != null && lastButton != view) {
                                    lastButton.requestFocus()
                                    return@setOnKeyListener true
                                }
                            }
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Try to move to enabled element on the right
                            val nextElement = findNextEnabledButton(view, allButtons)
                            if (nextElement != null) {
                                nextElement.requestFocus()
                                return@setOnKeyListener true
                            } else {
                                // Wrap to first enabled button
                                val firstButton = findFirstEnabledButton(allButtons)
                                if (firstButton != null && firstButton != view) {
                                    firstButton.requestFocus()
                                    return@setOnKeyListener true
                                }
                            }
                        }
                    }
                }
                false
            }
        }

        // Setup dismiss button navigation for live content
        icDismiss?.setOnKeyListener { _, keyCode, keyEvent ->
            // Check if next overlay is visible - if so, disable all navigation
            if (mdstrm?.isNextOverlayVisible == true) {
                return@setOnKeyListener false
            }

            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    // Down from dismiss prefers the time bar, then the first enabled row button.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Move down to the time bar when it is focusable and visible
                        if (defaultTimeBarView != null &&
                            defaultTimeBarView.isFocusable &&
                            defaultTimeBarView.visibility == View.VISIBLE) {
                            defaultTimeBarView.requestFocus()
                            return@setOnKeyListener true
                        } else {
                            // Fall back to first enabled button
                            val firstButton = findFirstEnabledButton(allButtons)
                            if (firstButton != null) {
                                firstButton.requestFocus()
                                return@setOnKeyListener true
                            }
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // No action - stay in place
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }

        // Setup DefaultTimeBar navigation for live content
        defaultTimeBarView?.setOnKeyListener { _, keyCode, keyEvent ->
            // Check if next overlay is visible - if so, disable all navigation
            if (mdstrm?.isNextOverlayVisible == true) {
                return@setOnKeyListener false
            }

            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    // Up is consumed even without a dismiss button, so focus never leaves the time
                    // bar upward.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Try to move to dismiss button if enabled and visible
                        if (icDismiss?.visibility == View.VISIBLE && icDismiss?.isFocusable == true) {
                            icDismiss.requestFocus()
                            return@setOnKeyListener true
                        } else {
                            // If dismiss button not available, consume event (DefaultTimeBar is top item)
                            return@setOnKeyListener true
                        }
                    }
                    // Down goes to the first enabled row button. Other keys return false and stay
                    // with the time bar's own handling.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Navigate to first enabled button below
                        val firstButton = findFirstEnabledButton(allButtons)
                        if (firstButton != null) {
                            firstButton.requestFocus()
                            return@setOnKeyListener true
                        }
                    }
                }
            }
            false
        }

    }

    /**
     * Find the next enabled and visible button to the right of the current button
     */
    private fun findNextEnabledButton(currentButton: View, allButtons: List<View>): View? {
        // indexOf uses equals, which for views means the same instance. A view not in the list
        // gives null, and the caller then tries to wrap around.
        val currentIndex = allButtons.indexOf(currentButton)
        if (currentIndex == -1) return null

        // Scans right only, without wrapping; the callers wrap using findFirstEnabledButton.
        for (i in (currentIndex + 1) until allButtons.size) {
            val button = allButtons[i]
            if (isButtonEnabledAndVisible(button)) {
                return button
            }
        }
        return null
    }

    /**
     * Find the previous enabled and visible button to the left of the current button
     */
    private fun findPreviousEnabledButton(currentButton: View, allButtons: List<View>): View? {
        val currentIndex = allButtons.indexOf(currentButton)
        if (currentIndex == -1) return null

        // Scans left from the neighbour down to index 0, so the nearest usable button wins.
        for (i in (currentIndex - 1) downTo 0) {
            val button = allButtons[i]
            if (isButtonEnabledAndVisible(button)) {
                return button
            }
        }
        return null
    }

    /**
     * Find the first enabled and visible button
     */
    private fun findFirstEnabledButton(allButtons: List<View>): View? {
        // The first usable button in list order, for example play/pause when it is enabled.
        return allButtons.find { isButtonEnabledAndVisible(it) }
    }

    /**
     * Find the last enabled and visible button
     */
    private fun findLastEnabledButton(allButtons: List<View>): View? {
        // The last usable button in list order, used as the target when LEFT wraps around.
        return allButtons.findLast { isButtonEnabledAndVisible(it) }
    }

    /**
     * Check if a button is enabled and visible for focus navigation
     */
    private fun isButtonEnabledAndVisible(button: View): Boolean {
        // Checks only the view's own visibility flag, so a VISIBLE button inside a hidden parent
        // still counts. All three conditions must hold.
        return button.isEnabled && button.visibility == View.VISIBLE && button.isFocusable
    }
}

/**
 * Keeps the play/pause icon, and its label while the button is focused, in step with the player's
 * playWhenReady.
 */
private class PlayerStateListener(
    private val exoPlayPause: ImageButton?,
    private val localizedContext: Context?,
    private val playerView: PlayerView?,
    private val txtPlayPause: TextView?
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        // onEvents can report several changes at once; this reacts only when playWhenReady changed
        // among them. It follows the play request, not isPlaying, so while buffering with play
        // requested the pause icon shows.
        if (events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
            if (player.playWhenReady) {
                exoPlayPause?.setImageResource(R.drawable.ic_pause_one)
            } else {
                exoPlayPause?.setImageResource(R.drawable.ic_play_one)
            }
            // The label is refreshed only while play/pause is focused. Otherwise it stays hidden
            // and is worked out again on the next focus gain.
            if (exoPlayPause?.isFocused == true) {
                val context = localizedContext ?: playerView?.context
                txtPlayPause?.text = if (player.playWhenReady) {
                    context?.getString(R.string.pause) ?: "Pause"
                } else {
                    context?.getString(R.string.play) ?: "Play"
                }
            }
        }
    }
}
