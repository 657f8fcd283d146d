/*
 * Turns user drags on a slider into window brightness for the hosting Activity and passes the same
 * value to the player session. Programmatic changes and non-Activity contexts are ignored, and
 * touching the slider calls restartControllerAutoHideIfPaused.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.content.Context
import android.widget.SeekBar

class BrightnessSeekBarListener(
    private val context: Context?,
    private val mdstrm: MediastreamPlayer?
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return

        val activity = context as? Activity ?: return

        // Progress 0 becomes 0.01 rather than 0, so the value never reaches zero; 50 gives 0.5.
        val brightness = progress.coerceIn(1, 100).toFloat() / 100f
        val layout = activity.window?.attributes
        layout?.screenBrightness = brightness
        activity.window?.attributes = layout

        mdstrm?.setSessionBrightness(brightness)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        mdstrm?.restartControllerAutoHideIfPaused()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
