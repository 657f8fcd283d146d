/*
 * Keeps the text label beside a play/pause button in step with the player's playing state, and
 * changes the label only while that button has focus.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

class NormalButtonsListener(
    private val playPauseButton: ImageButton?,
    private val localizedContext: Context?,
    private val playerView: PlayerView?,
    private val txtPlayPause: TextView?
) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (playPauseButton?.hasFocus() == true) {
            // The localized context wins over the view's context; with neither, the literal
            // fallbacks below are used.
            val ctx = localizedContext ?: playerView?.context
            txtPlayPause?.text = if (isPlaying) {
                ctx?.getString(R.string.pause) ?: "Pause"
            } else {
                ctx?.getString(R.string.play) ?: "Play"
            }
        }
    }
}
