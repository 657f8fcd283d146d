/*
 * Listens to the preroll player that plays an ad before the SSAI stream, and hands control to that
 * stream when the ad ends or fails. It writes the owner's shared state (isAdPlaying, isPlaying,
 * isFromSeek, dontSendPlayAtFirst). It forwards play and pause to every registered callback and
 * drives the owner's current-time timer and analytics collector.
 */
package am.mediastre.mediastreamplatformsdkandroid

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent

internal class MediastreamPlayerPrerollListener(
    private val owner: MediastreamPlayer
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Refreshed on each state change. A missing preroll player counts as not playing an ad.
        owner.isAdPlaying = owner.prerollPlayerForSsai?.isPlayingAd == true
        if (playbackState == Player.STATE_ENDED) {
            // The preroll player is released before playSsaiStream, so the SSAI stream starts only
            // after the ad player is gone.
            owner.releasePrerollPlayerForSsai()
            owner.playSsaiStream()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        owner.msplayerView?.keepScreenOn = isPlaying

        if (isPlaying) {
            owner.msCallbacks.forEach { it.onPlay() }
            // Stopping before starting keeps a single current-time timer running across repeated
            // play transitions.
            owner.stopStreamCurrentTime()
            owner.startStreamCurrentTime()
            owner.isPlaying = true
            // The play event is skipped when resuming after a seek, or for the first play when
            // dontSendPlayAtFirst is set. Both flags are then cleared, so only that one play is
            // skipped.
            if (!owner.isFromSeek && !owner.dontSendPlayAtFirst) {
                owner.collector?.addPlayEvent(owner.fixedCurrentTime)
            }
            owner.dontSendPlayAtFirst = false
            owner.isFromSeek = false
            owner.collector?.stopCollector()
            owner.collector?.startCollector()
        } else {
            owner.msCallbacks.forEach { it.onPause() }
            owner.stopStreamCurrentTime()
            owner.collector?.stopCollector()
            owner.isPlaying = false
            owner.collector?.addPlayingEvent(
                owner.playerCurrentTime,
                MediastreamPlayerCollector.EventName.PAUSE
            )
        }
    }

    /**
     * A playback error is reported to callbacks as an internal ad play error followed by
     * CONTENT_RESUME_REQUESTED, then handled like a normal end of the preroll.
     */
    override fun onPlayerError(error: PlaybackException) {
        val adError = AdError(
            AdError.AdErrorType.PLAY,
            AdError.AdErrorCode.INTERNAL_ERROR,
            "Playback error: ${error.message}"
        )
        owner.msCallbacks.forEach {
            it.onAdErrorEvent(adError)
            it.onAdEvents(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED)
        }
        owner.releasePrerollPlayerForSsai()
        owner.playSsaiStream()
    }
}
