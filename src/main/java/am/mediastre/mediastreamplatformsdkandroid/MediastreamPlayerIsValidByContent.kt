/*
 * Detects SSA/ASS subtitles by content: it opens the URI as a URL, reads only the first line, and
 * reports true when that line starts with "[Script Info]".
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

internal suspend fun MediastreamPlayer.isValidByContent(uri: Uri): Boolean {
    return try {
        val inputStream = URL(uri.toString()).openStream()
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        // use closes the reader, and with it the stream, after one line. An empty resource yields
        // null and therefore false.
        val firstLine = bufferedReader.use { it.readLine() }

        firstLine != null && firstLine.startsWith("[Script Info]")
    } catch (e: Exception) {
        Log.w(
            TAGDEBUG,
            "isValidSSA check failed for $uri: ${e.message}"
        )
        false
    }
}
