/*
 * Runs as a timer task whose run posts one block to the player's UI thread each time it fires.
 * Each pass reads position and buffered position and logs the playback state whenever the position
 * enters a new 5-second bucket. For live streams without DVR, it detects negative positions and
 * seeks to the default position to recover. It then computes playerCurrentTime and passes it to
 * the next-episode check and to analytics. State that must survive between runs is kept on the
 * shared GetCurrentTimeTask: lastLoggedSecond, lastNegativePositionTime and
 * negativePositionRecoveryAttempted.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import androidx.media3.common.Player
import java.util.TimerTask

/**
 * Periodic timer task that runs on UI thread
 */
internal class PeriodicTimerTask(
    private val player: MediastreamPlayer,  // Reference to outer class
    private val task: MediastreamPlayer.GetCurrentTimeTask  // For accessing shared state
) : TimerTask() {
    override fun run() {
        try {
            // Every player read and write below happens inside this posted block, not on the
            // timer's own thread.
            player.runOnUiThread {
                // FAST CHECK: Log player state and position periodically for debugging
                val currentPos = player.msPlayer?.currentPosition ?: 0L
                val bufferedPos = player.msPlayer?.bufferedPosition ?: 0L
                val isLive = player.currentMediaConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE
                // DVR counts as configured if any DVR setting is present: the dvr flag, a positive
                // windowDvr, or a dvrStart or dvrEnd value. A null msConfig means not configured.
                val isDvrConfigured = player.msConfig?.let {
                    it.dvr || it.windowDvr > 0 || it.dvrStart != null || it.dvrEnd != null
                } ?: false

                // ✅ SYNC LOG: Log player state every 5 seconds for sync debugging
                val currentSecond = currentPos / 5000  // Group by 5-second intervals
                // Dividing by 5000 buckets the position, so 12,345 ms gives bucket 2. A line is
                // logged only when the bucket differs from the last one logged, and seeking back
                // into an earlier bucket logs again.
                if (currentSecond != task.lastLoggedSecond) {
                    task.lastLoggedSecond = currentSecond
                    val playerState =
                            when (player.msPlayer?.playbackState) {
                                Player.STATE_IDLE -> "IDLE"
                                Player.STATE_BUFFERING -> "BUFFERING"
                                Player.STATE_READY -> "READY"
                                Player.STATE_ENDED -> "ENDED"
                                else -> "UNKNOWN"
                            }

                    // Live media logs live offset, durations and DVR mode, while other media logs
                    // playWhenReady instead.
                    if (isLive) {
                            val isCurrentMediaItemLive = player.msPlayer?.isCurrentMediaItemLive ?: false
                            val currentLiveOffset = player.msPlayer?.currentLiveOffset ?: 0L
                            val duration = player.msPlayer?.duration ?: 0L
                            val contentDuration = player.msPlayer?.contentDuration ?: 0L

                            Log.w(
                                player.TAGDEBUG,
                                "⏱️ PERIODIC LIVE: state=$playerState | pos=${currentPos}ms | buffered=${bufferedPos}ms | isPlaying=${player.msPlayer?.isPlaying} | isLive=$isCurrentMediaItemLive | liveOffset=${currentLiveOffset}ms | duration=${duration}ms | contentDuration=${contentDuration}ms | isDvr=$isDvrConfigured | isDvrMode=${player.dvrStateManager.isDvrMode}"
                            )
                    } else {
                            Log.w(
                                player.TAGDEBUG,
                                "⏱️ PERIODIC: state=$playerState | pos=${currentPos}ms | buffered=${bufferedPos}ms | isPlaying=${player.msPlayer?.isPlaying} | playWhenReady=${player.msPlayer?.playWhenReady}"
                            )
                    }
                }

                // Detect and recover from negative position in non-DVR live streams
                if (isLive && !isDvrConfigured && !player.dvrStateManager.isDvrMode) {
                        // Recovery starts if either position is negative. The warning is
                        // rate-limited to once per 10 s through lastNegativePositionTime.
                        if (currentPos < 0 || bufferedPos < 0) {
                            val now = System.currentTimeMillis()
                            // Only log once every 10 seconds to avoid spam
                            if (now - task.lastNegativePositionTime > 10000) {
                                task.lastNegativePositionTime = now
                                Log.w(
                                    player.TAGDEBUG,
                                    "🚨 LIVE RECOVERY: Detected negative position! pos=${currentPos}ms, buffered=${bufferedPos}ms - Player may be behind live window"
                                )
                            }

                            // Seek to default position (live edge) to recover
                            if (!task.negativePositionRecoveryAttempted ||
                                            now - task.lastNegativePositionTime > 5000
                            ) {
                                // A seek is made on the first detection. While the flag stays set,
                                // it is made again once more than 5 s have passed since the last
                                // logged detection.
                                task.negativePositionRecoveryAttempted = true
                                Log.w(
                                    player.TAGDEBUG,
                                    "🔄 LIVE RECOVERY: Attempting seekToDefaultPosition() to recover live stream"
                                )
                                player.msPlayer?.seekToDefaultPosition()
                            }
                        } else if (task.negativePositionRecoveryAttempted && currentPos > 0) {
                            // Reset recovery flag once position is back to normal
                            task.negativePositionRecoveryAttempted = false
                            // This branch is reached only when the flag is set and the position is
                            // positive. A position of exactly 0 keeps the flag set.
                            Log.w(
                                player.TAGDEBUG,
                                "✅ LIVE RECOVERY: Position restored to ${currentPos}ms"
                            )
                        }
                }

                // Update player current time based on video type
                if (player.currentMediaConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE) {
                    var position = player.getCurrentPosition()
                    val timeline = player.msPlayer?.currentTimeline
                    // With no timeline or an empty one, playerCurrentTime keeps its previous value
                    // for live media.
                    if (timeline != null && !timeline.isEmpty) {
                        if (player.msPlayer?.currentPeriodIndex != null) {
                            // The current period's positionInWindowMs is subtracted from the
                            // position. For example, 30,000 − 10,000 gives 20,000 ms.
                            position -=
                                    timeline
                                            .getPeriod(
                                                player.msPlayer?.currentPeriodIndex!!,
                                                player.period
                                            )
                                            .positionInWindowMs
                        }
                        player.playerCurrentTime = position
                    }
                } else {
                    player.playerCurrentTime = player.getCurrentPosition()
                }

                // Check next episode position - only if not null
                if (player.nextEpisodeUI.overlay != null) {
                    // The check runs only while the next-episode overlay exists and uses the time
                    // just computed. Analytics then receives the same time in seconds, so 20,000
                    // ms becomes 20.0.
                    player.checkNextEpisodePosition(player.playerCurrentTime)
                }

                // Update Analytics
                player.konodracAnalytics?.updateCurrentPosition(
                    player.playerCurrentTime.toDouble() / 1000
                )
            }
        } catch (e: Exception) {

            // Caught failures are logged under TAG rather than TAGDEBUG. playerCurrentTime stays
            // at 0 until a later run sets it again.
            Log.e(player.TAG, e.toString())

            player.playerCurrentTime = 0
        }
    }
}
