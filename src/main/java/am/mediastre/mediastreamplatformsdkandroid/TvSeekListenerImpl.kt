/*
 * Answers a DvrTimeBar's TV seek callbacks. It maps the bar onto the player's real timeline for
 * VOD or active DVR mode, and otherwise onto a fictitious live timeline of
 * fictitiousTimelineDuration. onSeekStarted attaches the label watcher, and each confirm or cancel
 * detaches it and clears pendingLabelText.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.DvrTimeBar
import android.widget.TextView

internal class TvSeekListenerImpl(
    private val player: MediastreamPlayer,
    private val isVod: Boolean,
    private val posLabel: TextView?,
    private val isLiveDvr: Boolean,
    private val timeBar: DvrTimeBar
) : DvrTimeBar.TvSeekListener {

    /**
     * Empty means no seek is pending, which keeps the watcher idle.
     */
    var pendingLabelText: String = ""

    // Reusable TextWatcher — allocated once in the class initializer.
    val labelTextWatcher: PosLabelTextWatcher = PosLabelTextWatcher(this, posLabel)

    override fun getPositionMs(): Long {
        return if (player.dvrStateManager.isDvrMode || isVod) {
            player.msPlayer?.currentPosition ?: 0L
        } else {
            // The live position equals the fictitious duration, which puts the thumb at the end;
            // onSeekConfirmed maps that end to zero seconds back.
            player.dvrStateManager.fictitiousTimelineDuration
        }
    }

    override fun getDurationMs(): Long {
        return if (player.dvrStateManager.isDvrMode || isVod) {
            val d = player.msPlayer?.duration ?: 0L
            // Non-positive or Long.MAX_VALUE durations are reported as 0.
            if (d > 0L && d != Long.MAX_VALUE) d else 0L
        } else {
            player.dvrStateManager.fictitiousTimelineDuration
        }
    }

    override fun isSeekAllowed(): Boolean {
        return !player.isNextOverlayVisible &&
            player.msPlayer?.isPlayingAd != true &&
            player.prerollPlayerForSsai?.isPlayingAd != true
    }

    override fun onSeekStarted() {
        player.hideControllerJob?.cancel()
        if (isLiveDvr && !player.dvrStateManager.isDvrMode) {
            // Debounce applies only to live DVR still on the fictitious timeline; onSeekCancelled
            // switches it off for the same case.
            player.timelineUIHelper.setTvDebounceActive(true)
        }
        posLabel?.addTextChangedListener(labelTextWatcher)
    }

    override fun onPendingPositionChanged(positionMs: Long) {
        pendingLabelText = player.formatTvSeekTime(positionMs)
        posLabel?.text = pendingLabelText
    }

    override fun onSeekConfirmed(positionMs: Long) {
        posLabel?.removeTextChangedListener(labelTextWatcher)
        pendingLabelText = ""
        if (player.dvrStateManager.isDvrMode || isVod) {
            player.msPlayer?.seekTo(positionMs)
        } else {
            val fictitiousDuration = player.dvrStateManager.fictitiousTimelineDuration
            if (fictitiousDuration > 0) {
                // Example: a thumb at 2,700,000 of 3,600,000 ms gives ratio 0.75, 3600 available
                // seconds and 900 seconds back; a thumb at the end gives 0.
                val seekRatio = positionMs.toFloat() / fictitiousDuration.toFloat()
                val availableSeconds = fictitiousDuration / 1000L
                val secondsToSeekBack = (availableSeconds * (1f - seekRatio)).toLong()
                player.enableDvrMode(secondsToSeekBack)
                player.mainHandler.postDelayed({ timeBar.requestFocus() }, 500L)
            }
        }
        player.restartControllerAutoHideIfPaused()
    }

    override fun onSeekCancelled() {
        posLabel?.removeTextChangedListener(labelTextWatcher)
        pendingLabelText = ""
        // Cancel returns the thumb to the real position in DVR mode, to the fictitious end for
        // live DVR, and to the player position otherwise.
        if (player.dvrStateManager.isDvrMode) {
            timeBar.setPosition(player.msPlayer?.currentPosition ?: 0L)
        } else {
            if (isLiveDvr) player.timelineUIHelper.setTvDebounceActive(false)
            timeBar.setPosition(
                if (isLiveDvr) player.dvrStateManager.fictitiousTimelineDuration
                else player.msPlayer?.currentPosition ?: 0L
            )
        }
        player.restartControllerAutoHideIfPaused()
    }
}
