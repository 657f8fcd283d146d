/*
 * Moves the blocking WebVTT first-line check onto Dispatchers.IO, so a main-thread caller does not
 * block on the network read.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IsValidWebVttTask(
    private val uri: Uri,
    private val player: MediastreamPlayer
) {
    suspend operator fun invoke(): Boolean = withContext(Dispatchers.IO) {
        IsValidWebVttReadTask(uri, player).invoke()
    }
}
