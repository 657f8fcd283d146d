package am.mediastre.mediastreamplatformsdkandroid.reelsv2.viewpager

import androidx.media3.exoplayer.ExoPlayer

// Callback that forwards a ready ExoPlayer to ViewPagerMediaHolder.setupPlayer.
internal class SetupPlayerReference(
    private val receiver: ViewPagerMediaHolder
) : (ExoPlayer) -> Unit {
    /**
     * Passing an instance hands over the setupPlayer call without exposing the holder itself.
     */
    override fun invoke(player: ExoPlayer) {
        receiver.setupPlayer(player)
    }
}
