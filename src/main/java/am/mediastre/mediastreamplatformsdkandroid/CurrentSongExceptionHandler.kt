/*
 * Registers itself under the CoroutineExceptionHandler key, so uncaught failures from coroutines
 * launched with it are logged under the player's TAG together with their stack trace.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs errors raised while retrieving the current song.
 */
class CurrentSongExceptionHandler(
    private val player: MediastreamPlayer
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        Log.e(player.TAG, "TimerCall: Error in retrieveCurrentSongAPI: ${throwable.message}", throwable)
    }
}
