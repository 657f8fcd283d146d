/*
 * Builds picture-in-picture parameters for an activity with a fixed 16:9 aspect ratio and, when
 * possible, a source rect hint from the player view's position in its window. A caller can capture
 * the rect early with snapshotSourceRect. The next build uses that snapshot once; otherwise it
 * measures the view at build time.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.app.PictureInPictureParams
import android.graphics.Rect
import android.os.Build
import android.util.Rational
import android.view.View

import androidx.annotation.RequiresApi

class MediastreamPlayerPip(
    private val activity: Activity,
    private val playerView: View? = null
) {
    private var snapshotRect: Rect? = null

    private fun getSourceRectHint(): Rect? {
        val v = playerView ?: return null
        // A missing, detached or zero-sized view yields no hint.
        if (!v.isAttachedToWindow || v.width == 0 || v.height == 0) return null
        val location = IntArray(2)
        v.getLocationInWindow(location)
        return Rect(location[0], location[1], location[0] + v.width, location[1] + v.height)
    }

    fun snapshotSourceRect() {
        snapshotRect = getSourceRectHint()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun buildPipParams(): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))

        // Use the stored snapshot if available
        (snapshotRect ?: getSourceRectHint())?.let { rect ->
            builder.setSourceRectHint(rect)
        }
        // Cleared after one use, so later builds measure the view again.
        snapshotRect = null

        return builder.build()
    }

    fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {}

    @RequiresApi(Build.VERSION_CODES.O)
    fun enterPictureInPictureMode() {
        // Entering and updating both go through buildPipParams, so either one consumes the
        // snapshot.
        activity.enterPictureInPictureMode(buildPipParams())
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun updatePipParams(): PictureInPictureParams {
        return buildPipParams()
    }
}
