/*
 * Decides whether a subtitle URI is WebVTT by reading only its first line and checking for the
 * WEBVTT prefix; failures to open or read are logged and count as invalid.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

internal class IsValidWebVttReadTask(
    private val uri: Uri,
    private val player: MediastreamPlayer
) {
    suspend operator fun invoke(): Boolean {
        return try {
            val inputStream = URL(uri.toString()).openStream()
            val reader = BufferedReader(InputStreamReader(inputStream))
            // An empty resource gives null, so the result is false.
            val firstLine = reader.use { it.readLine() }
            firstLine != null && firstLine.startsWith("WEBVTT")
        } catch (e: Exception) {
            Log.w(player.TAGDEBUG, "isValidWebVTT check failed for $uri: ${e.message}")
            false
        }
    }
}
