/*
 * Registers under the CoroutineExceptionHandler key, so coroutines whose context includes this
 * element send their uncaught exceptions here, where they are dropped without logging.
 */
package am.mediastre.mediastreamplatformsdkandroid

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class MediastreamExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Uncaught coroutine exceptions are ignored.
    }
}
