/*
 * Decides, for a media3 player, when to keep loading media and when to start playback, based on
 * the buffered duration and the bytes held by a DefaultAllocator. Track selection sets the
 * allocator's byte target. Each shouldContinueLoading call sorts the buffered time into one of
 * three watermark bands and combines that band with the target. The buffering flag it keeps is
 * shared with reset, which the prepare, stop and release callbacks trigger. While the flag is set,
 * a PriorityTaskManager, if given, holds the playback priority, and an optional listener receives
 * each buffered-duration sample on a handler.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.Util

import android.os.Handler

import androidx.media3.common.C
import androidx.media3.common.PriorityTaskManager
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.DefaultAllocator

@UnstableApi
class MediastreamPlayerLoadControl(
    allocator: DefaultAllocator,
    minBufferMs: Int,
    maxBufferMs: Int,
    bufferForPlaybackMs: Long,
    bufferForPlaybackAfterRebufferMs: Long,
    priorityTaskManager: PriorityTaskManager?,
) : LoadControl {
    /**
     * Defaults are in milliseconds and are used by the secondary constructors.
     */
    companion object {
        const val DEFAULT_MIN_BUFFER_MS = 15000
        const val DEFAULT_MAX_BUFFER_MS = 30000
        const val DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500
        const val DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000

        const val VIDEO_BUFFER_SCALE_UP_FACTOR = 2
        const val LOADING_PRIORITY = C.PRIORITY_PLAYBACK
    }

    /**
     * Unqualified uses inside this class resolve to this instance value 4, not the companion's 2.
     * So the watermarks are scaled by 4, while onTracksSelected, which names Companion explicitly,
     * scales by 2.
     */
    var VIDEO_BUFFER_SCALE_UP_FACTOR = 4
    val LOADING_PRIORITY = C.PRIORITY_PLAYBACK

    /**
     * Band codes returned by getBufferTimeState.
     */
    private val ABOVE_HIGH_WATERMARK = 0
    private val BETWEEN_WATERMARKS = 1
    private val BELOW_LOW_WATERMARK = 2
    private var allocator: DefaultAllocator? = allocator
    /**
     * With the defaults, 4 * 15000 ms * 1000 gives a low watermark of 60,000,000 us (60 s), and 4
     * * 30000 * 1000 gives a high watermark of 120 s. The playback thresholds below are not
     * scaled.
     */
    private var minBufferUs: Long = VIDEO_BUFFER_SCALE_UP_FACTOR.toLong() * minBufferMs * 1000L
    private var maxBufferUs: Long = VIDEO_BUFFER_SCALE_UP_FACTOR.toLong() * maxBufferMs * 1000L
    private var bufferForPlaybackUs: Long = bufferForPlaybackMs * 1000L
    private var bufferForPlaybackAfterRebufferUs: Long = bufferForPlaybackAfterRebufferMs * 1000L
    private var priorityTaskManager: PriorityTaskManager? = priorityTaskManager

    /**
     * Byte target summed in onTracksSelected and compared against the allocator's total allocated
     * bytes.
     */
    private var targetBufferSize = 0
    /**
     * Result of the last shouldContinueLoading call; reset reads it to know whether the playback
     * priority is still registered.
     */
    private var isBuffering = false

    override fun onPrepared() {
        // Prepare keeps the allocator's memory and clears only the target and buffering state.
        reset(false)
    }

    override fun onStopped() {
        // Stop and release also reset the allocator.
        reset(true)
    }

    override fun onReleased() {
        reset(true)
    }

    override fun getAllocator(): Allocator {
        return allocator!!
    }

    /**
     * With a zero back buffer and no keyframe retention, media behind the playback position is not
     * kept.
     */
    override fun getBackBufferDurationUs(): Long {
        return 0
    }

    override fun retainBackBufferFromKeyframe(): Boolean {
        return false
    }

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection?>,
    ) {
        // Recomputed from zero on each selection; tracks with a null selection add nothing, and
        // with no selections the target stays 0.
        targetBufferSize = 0
        var i = 0
        val len = trackSelections.size
        while (i < len) {
            if (trackSelections[i] != null) {
                targetBufferSize += Util.getDefaultBufferSize(trackSelections[i]!!.trackGroup.type)
                // Scaling happens right after a video renderer's share is added, so it also
                // multiplies the shares of tracks counted before it. Example: audio A then
                // video V gives (A + V) * 2.
                if (trackSelections[i]!!.trackGroup.type == C.TRACK_TYPE_VIDEO) {
                    targetBufferSize *= Companion.VIDEO_BUFFER_SCALE_UP_FACTOR
                }
            }
            i++
        }
        // The allocator gets the same target that shouldContinueLoading later compares its total
        // against.
        allocator?.setTargetBufferSize(targetBufferSize)
    }

    override fun shouldContinueLoading(playbackPositionUs: Long, bufferedDurationUs: Long, playbackSpeed: Float): Boolean {
        val bufferTimeState = getBufferTimeState(bufferedDurationUs)
        val targetBufferSizeReached = allocator?.totalBytesAllocated!! >= targetBufferSize
        val wasBuffering = isBuffering
        // Loading continues below the low watermark, or between the watermarks while fewer bytes
        // than the target are allocated. Above the high watermark it stops regardless of bytes.
        // Example with defaults: 90 s buffered and target not reached keeps loading, while 130 s
        // stops.
        isBuffering = (bufferTimeState == BELOW_LOW_WATERMARK
                || (bufferTimeState == BETWEEN_WATERMARKS && !targetBufferSizeReached))
        // Priority is added or removed only when the flag flips, so each add is matched by one
        // remove, either here or in reset.
        if (priorityTaskManager != null && isBuffering != wasBuffering) {
            if (isBuffering) {
                priorityTaskManager?.add(C.PRIORITY_PLAYBACK)
            } else {
                priorityTaskManager?.remove(C.PRIORITY_PLAYBACK)
            }
        }

        // The sample is posted to the handler's thread, and only when both a listener and a
        // handler were supplied.
        if (bufferedDurationListener != null && eventHandler != null) {
            eventHandler?.post {
                bufferedDurationListener?.onBufferedDurationSample(bufferedDurationUs)
            }
        }
        return isBuffering
    }

    override fun shouldStartPlayback(bufferedDurationUs: Long, playbackSpeed: Float, rebuffering: Boolean, targetLiveOffsetUs: Long): Boolean {
        // The constructor's bufferForPlayback values apply, the one after a rebuffer when
        // rebuffering.
        val bufferedDurationMs =
            bufferedDurationUs / 1000
        // Both sides are truncated to whole milliseconds before comparing. For example, 2,499,999
        // us buffered becomes 2499 ms, below the default 2500 ms, so playback waits.
        val minBufferDurationMs =
            if (rebuffering) bufferForPlaybackAfterRebufferUs / 1000 else bufferForPlaybackUs / 1000
        return bufferedDurationMs >= minBufferDurationMs
    }


    private fun reset(resetAllocator: Boolean) {
        targetBufferSize = 0
        // The priority is removed only if shouldContinueLoading had added it, keeping the manager
        // balanced.
        if (priorityTaskManager != null && isBuffering) {
            priorityTaskManager?.remove(C.PRIORITY_PLAYBACK)
        }
        isBuffering = false
        if (resetAllocator) {
            allocator!!.reset()
        }
    }

    /** Listener for buffered duration samples. */
    interface EventListener {
        /**
         * Called after each buffered duration sample.
         *
         * @param bufferedDurationUs The buffered duration sample in microseconds.
         */
        fun onBufferedDurationSample(bufferedDurationUs: Long)
    }

    /**
     * Set only by the listener constructor; in every other case both stay null, which turns off
     * sample posting.
     */
    private var bufferedDurationListener: EventListener? = null
    private var eventHandler: Handler? = null

    /**
     * Uses a DefaultAllocator with trim-on-reset enabled and the default segment size, and no
     * priority manager.
     */
    constructor() : this(
        DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
        DEFAULT_MIN_BUFFER_MS,
        DEFAULT_MAX_BUFFER_MS,
        DEFAULT_BUFFER_FOR_PLAYBACK_MS.toLong(),
        DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS.toLong(),
    )

    /**
     * Chains to the no-argument constructor first, so the property initializers run before the
     * listener and handler are stored.
     */
    constructor(listener: EventListener?, handler: Handler?) : this() {
        this.bufferedDurationListener = listener
        this.eventHandler = handler
    }

    constructor(allocator: DefaultAllocator) : this(
        allocator,
        DEFAULT_MIN_BUFFER_MS,
        DEFAULT_MAX_BUFFER_MS,
        DEFAULT_BUFFER_FOR_PLAYBACK_MS.toLong(),
        DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS.toLong(),
        null,
    )

    constructor(
        allocator: DefaultAllocator,
        minBufferMs: Int,
        maxBufferMs: Int,
        bufferForPlaybackMs: Long,
        bufferForPlaybackAfterRebufferMs: Long,
    ) : this(allocator, minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, null)

    /**
     * The middle band is inclusive: exactly minBufferUs or exactly maxBufferUs counts as between
     * watermarks.
     */
    private fun getBufferTimeState(bufferedDurationUs: Long): Int {
        return if (bufferedDurationUs > maxBufferUs) {
            ABOVE_HIGH_WATERMARK
        } else if (bufferedDurationUs < minBufferUs) {
            BELOW_LOW_WATERMARK
        } else {
            BETWEEN_WATERMARKS
        }
    }

}
