// Stand-in for the ITG interactive-overlay SDK, which can't be had here: it is not rebuilt. The
// component only puts a hidden overlay view over the player, so the SDK's key handling can ask it
// whether it takes a key.
package itg

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class ITGComponent(context: Context, val accountId: String?, val channel: String?) {

    var itgOverlayView: ITGOverlayView? = ITGOverlayView(context)
        private set

    fun attach(parent: ViewGroup) {
        itgOverlayView?.let { parent.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    }

    fun release() {
        itgOverlayView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        itgOverlayView = null
    }
}

/**
 * The overlay takes the D-pad and select keys only while it is shown.
 */
class ITGOverlayView(context: Context) : FrameLayout(context) {

    init {
        visibility = View.GONE
    }

    fun isKeyEventConsumable(event: KeyEvent): Boolean = isShown && KeyEvent.isConfirmKey(event.keyCode) ||
        isShown && event.keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT
}
