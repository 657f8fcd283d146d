/*
 * Maps user drags on a volume slider to a 0..1 volume, which it sets on both the underlying
 * msPlayer and the player session. It also switches the thumb between a mute icon and the normal
 * icon. Programmatic changes and a null player or msPlayer do nothing.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.widget.SeekBar

/** Volume slider: updates per-session volume and thumb icon; restarts control auto-hide when paused. */
class VolumeSeekBarListener(
    private val mdstrm: MediastreamPlayer?,
    private val volumeBar: SeekBar,
    private var updatedOldVolume: Float
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        val player = mdstrm ?: return
        val msPlayerInstance = player.msPlayer ?: return
        // Progress is clamped to 0..100 and scaled, so 75 becomes 0.75, and only exactly 0 selects
        // the mute thumb.
        val seek = progress.coerceIn(0, 100)
        val volume = seek / 100f
        msPlayerInstance.setVolume(volume)
        player.setSessionVolume(volume)

        seekBar?.thumb = if (volume == 0f) {
            volumeBar.context.getDrawable(R.drawable.ic_volume_mute)
        } else {
            volumeBar.context.getDrawable(R.drawable.seek_thumb_volume)
        }
        if (volume > 0f) {
            updatedOldVolume = volume
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        mdstrm?.restartControllerAutoHideIfPaused()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
