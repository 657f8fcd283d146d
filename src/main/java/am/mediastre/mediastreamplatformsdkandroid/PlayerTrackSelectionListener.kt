/*
 * Applies the track choices made in the track selection dialog to the player by replacing its
 * whole set of track selection parameters.
 */
package am.mediastre.mediastreamplatformsdkandroid

import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.util.UnstableApi

@UnstableApi
class PlayerTrackSelectionListener(private val player: Player) :
    TrackSelectionDialog.TrackSelectionListener {

    override fun onTracksSelected(trackSelectionParameters: TrackSelectionParameters?) {
        // A null selection leaves the player's current parameters as they are.
        if (trackSelectionParameters != null) {
            player.trackSelectionParameters = trackSelectionParameters
        }
    }
}
