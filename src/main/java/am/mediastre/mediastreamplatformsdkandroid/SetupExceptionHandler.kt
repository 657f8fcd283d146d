/*
 * Added to a coroutine context, it catches uncaught exceptions from launched coroutines and
 * discards them, so nothing is logged or rethrown.
 */
package am.mediastre.mediastreamplatformsdkandroid

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** No-op coroutine exception handler. */
class SetupExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, throwable: Throwable) { }
}
