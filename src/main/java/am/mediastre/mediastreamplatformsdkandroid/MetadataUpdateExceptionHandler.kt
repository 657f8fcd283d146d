/*
 * Coroutine exception handler for metadata-update work. Any uncaught exception is logged with its
 * stack trace under the player's TAG and is not rethrown.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The key is passed in by the caller, but its type allows only CoroutineExceptionHandler.Key, so
 * every instance registers under that one key.
 */
internal class MetadataUpdateExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val player: MediastreamPlayer
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e(player.TAG, "TimerCall: Error in handleMetadataUpdate: ${exception.message}", exception)
    }
}
