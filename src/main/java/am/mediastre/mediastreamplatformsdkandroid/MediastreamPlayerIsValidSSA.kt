/*
 * Decides whether a subtitle URI is SSA/ASS. Either an "ass" or "ssa" extension, compared
 * case-insensitively, or a matching first line is enough.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

internal suspend fun MediastreamPlayer.isValidSSA(uri: Uri): Boolean {
    val fileExtension = uri.lastPathSegment?.substringAfterLast(".")?.lowercase(Locale.ROOT)
    val isValidExtension = fileExtension == "ass" || fileExtension == "ssa"
    
    // The content check does blocking network I/O, so it runs on the IO dispatcher. It runs even
    // when the extension already matches.
    val isValidContent = withContext(Dispatchers.IO) {
        isValidByContent(uri)
    }

    return isValidExtension || isValidContent
}
