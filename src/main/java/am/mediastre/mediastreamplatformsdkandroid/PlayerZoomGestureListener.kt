/*
 * Lets the user pinch-zoom a view between 1x and 8x and drag it while zoomed, with the zoom level
 * shown in an optional label. Scale callbacks multiply into scaleFactor and apply it to the view.
 * The inner GestureDetector, fed only through onTouchEvent, pans the view on scroll. Both paths
 * clamp translation with limitTranslation. After a pinch ends, the label fades out after a delay.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.TextView

class PlayerZoomGestureListener(
    private val targetView: View,
    private val zoomTextView: TextView? = null
) : ScaleGestureDetector.SimpleOnScaleGestureListener() , GestureDetector.OnGestureListener{
    /**
     * Cumulative zoom, so each pinch step multiplies into it rather than replacing it.
     */
    private var scaleFactor = 1.0f
    private val minScale = 1.0f
    private val maxScale = 8.0f
    var isScaling = false
        private set
    private val gestureDetector = GestureDetector(targetView.context, this)
    private val handler = Handler(Looper.getMainLooper())
    private var fadeRunnable: Runnable? = null
    private var lastTouchX: Float = 0f
    private var lastTouchY: Float = 0f
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        isScaling = true
        zoomTextView?.visibility = View.VISIBLE
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        scaleFactor *= detector.scaleFactor
        // Clamped each step, e.g. 6.0 times 1.5 gives 9.0 and is cut to 8.0, while 1.0 times 0.8
        // stays at 1.0.
        scaleFactor = maxOf(minScale, minOf(scaleFactor, maxScale))
        targetView.scaleX = scaleFactor
        targetView.scaleY = scaleFactor
        // A smaller scale allows less pan, so the translation is clamped again.
        limitTranslation()
        zoomTextView?.apply {
            text = String.format("%.1fx", scaleFactor)
            visibility = View.VISIBLE
            alpha = 1f
        }
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        isScaling = false
        // Cancels any pending fade, so a pinch that ends again restarts the delay instead of
        // stacking two fades.
        fadeRunnable?.let { handler.removeCallbacks(it) }
        fadeRunnable = Runnable {
            zoomTextView?.animate()
                ?.alpha(0f)
                ?.setDuration(300)
                ?.withEndAction {
                    zoomTextView?.visibility = View.GONE
                    // Restores full opacity after hiding, so the next time the label is shown it
                    // is not stuck transparent.
                    zoomTextView?.alpha = 1f
                }
        }
        // Waits 800 ms before the 300 ms fade begins.
        handler.postDelayed(fadeRunnable!!, 800)
    }
    override fun onDown(e: MotionEvent): Boolean {
        lastTouchX = e.x
        lastTouchY = e.y
        return true
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        // Panning is ignored at 1x, where the allowed translation would be zero anyway.
        if (scaleFactor > 1f) {
            // Scroll distances run from the previous point to the current one, so subtracting them
            // makes the view follow the finger.
            targetView.translationX -= distanceX
            targetView.translationY -= distanceY
            limitTranslation()
        }
        return true
    }
    private fun limitTranslation() {
        val viewWidth = targetView.width
        val viewHeight = targetView.height

        // The allowed offset is half of the extra size, e.g. width 1000 at scale 2.0 gives plus or
        // minus 500.
        val maxTranslateX = (viewWidth * (scaleFactor - 1)) / 2
        val maxTranslateY = (viewHeight * (scaleFactor - 1)) / 2

        targetView.translationX = targetView.translationX.coerceIn(-maxTranslateX, maxTranslateX)
        targetView.translationY = targetView.translationY.coerceIn(-maxTranslateY, maxTranslateY)
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return false
    }
    /**
     * Always reports the event as consumed, whatever the detector returns.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        return true
    }
    /**
     * Puts scale and offset back to their 1x defaults and hides the label.
     */
    fun resetZoom() {
        scaleFactor = 1.0f
        targetView.scaleX = 1.0f
        targetView.scaleY = 1.0f
        targetView.translationX = 0f
        targetView.translationY = 0f
        zoomTextView?.visibility = View.GONE
    }
}
