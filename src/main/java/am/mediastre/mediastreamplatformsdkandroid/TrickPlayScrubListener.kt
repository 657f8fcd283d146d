/*
 * Handles scrubbing on the trick-play preview bar by calling restartControllerAutoHideIfPaused on
 * start, then at most once every 4000 ms while moving. On each move it also slides the preview
 * frame. lastRestartMs is the timer shared by start and move, and timeBarLoc and containerLoc are
 * passed-in arrays that are overwritten on every move.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.MediastreamTimeBar
import android.view.View
import android.widget.FrameLayout
import com.github.rubensousa.previewseekbar.PreviewBar

class TrickPlayScrubListener(
    private var lastRestartMs: Long,
    private val mdstrm: MediastreamPlayer?,
    private val previewFrame: FrameLayout,
    private val timeBar: MediastreamTimeBar,
    private val timeBarLoc: IntArray,
    private val containerLoc: IntArray
) : PreviewBar.OnScrubListener {

    override fun onScrubStart(previewBar: PreviewBar) {

        lastRestartMs = System.currentTimeMillis()
        mdstrm?.restartControllerAutoHideIfPaused()

    }

    override fun onScrubStop(previewBar: PreviewBar) {}

    override fun onScrubMove(
        previewBar: PreviewBar,
        progress: Int,
        fromUser: Boolean
    ) {

        val now = System.currentTimeMillis()

        if (now - lastRestartMs >= 4000) {

            lastRestartMs = now
            mdstrm?.restartControllerAutoHideIfPaused()

        }

        val container = previewFrame.parent as? View ?: return

        timeBar.getLocationOnScreen(timeBarLoc)
        container.getLocationOnScreen(containerLoc)

        // This is the on-screen horizontal gap between the time bar and the container; for
        // example, a time bar at x=40 and a container at x=10 shift the frame 30 px right.
        val offsetX = (timeBarLoc[0] - containerLoc[0]).toFloat()
        val targetX = previewFrame.x + offsetX

        // Keeps the preview within the container; a preview wider than the container stays at 0.
        previewFrame.x = targetX.coerceIn(

            0f,
            (container.width - previewFrame.width).toFloat().coerceAtLeast(0f)

        )
    }
}
