/*
 * Sends playback analytics events to a tracking endpoint as GET requests with query parameters.
 * The player-facing notify methods all funnel into sendEvent, which attaches a device id and a
 * session id kept in SharedPreferences, plus the current page type and played-seconds counter.
 * notifyPlay starts a one-second timer on the main looper that counts played seconds and emits a
 * heartbeat every 50 counted seconds, while pause, end and release stop it. Each request runs on
 * its own new thread, so the notify methods return without waiting for the network.
 */
package am.mediastre.mediastreamplatformsdkandroid.analytics.konodrac

import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Manages sending analytics events to the Konodrac tracking endpoint.
 *
 * Usage example:
 * ```kotlin
 * val analyticsManager = KonodracAnalyticsManager(
 *     context = context,
 *     datasetId = "1001",
 *     channel = "my-channel-name",
 *     contentId = "12345",
 *     userId = "user123",
 *     sysEnv = "ANDROID",
 *     initialPageType = "LIVE"
 * )
 *
 * // ExoPlayer event:
 * player.addListener(object : Player.Listener {
 *     override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
 *         if (playWhenReady) analyticsManager.notifyPlay(player.currentPosition.toDouble())
 *         else analyticsManager.notifyPause(player.currentPosition.toDouble())
 *     }
 * })
 * ```
 */
class KonodracAnalyticsManager(
    context: Context,
    private val datasetId: String,
    private val channel: String,
    private val contentId: String,
    private val userId: String?,
    private val sysEnv: String,
    initialPageType: String
) {
    companion object {
        private const val TAG = "KonodracAnalytics"
        private const val TRACK_URL = "https://marker.konograma.com/trackcl"
        private const val PREFS_NAME = "konodrac_prefs"
        private const val KEY_DID = "did"
        private const val KEY_SID = "sid"
        private const val KEY_SID_LAST_USED = "sid_last_used"
        /**
         * 30 * 60 * 1000 = 1,800,000 ms, compared against the gap since the session id was last
         * used.
         */
        private const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L // 30 minutes
    }

    /**
     * Holds did, sid and the sid's last-used time under one file name, so ids survive app restarts
     * and are shared by every manager instance.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Must be declared after prefs: getOrCreateDid reads prefs during construction, and property
     * initializers run in declaration order.
     */
    private val did: String = getOrCreateDid()

    /**
     * Sent with every event; changed only by notifyDVRModeChanged.
     */
    private var pageType = initialPageType
    /**
     * Grows once per timer tick while isPlaying; pause keeps it, and only a DVR mode change resets
     * it.
     */
    private var secsPlayed = 0
    private var hasCalledFirstPlay = false
    private var heartbeatTick = 0
    private var isPlaying = false
    /**
     * Heartbeat and dispose events report this value because they have no caller-supplied
     * position; it stays 0.0 unless updateCurrentPosition is called.
     */
    private var lastKnownPosition: Double = 0.0

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while a tick is scheduled; startTimer uses it to avoid stacking timers.
     */
    private var tickRunnable: Runnable? = null

    /**
     * On first use, generates a random UUID and stores it with apply(), which writes
     * asynchronously; later calls and launches reuse the stored value.
     */
    private fun getOrCreateDid(): String {
        var stored = prefs.getString(KEY_DID, null)
        if (stored == null) {
            stored = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DID, stored).apply()
        }
        return stored
    }

    /**
     * Returns the current session ID, refreshing it if it has not been used for the
     * last 30 minutes. The session ID is in the format [did]_[timestamp in seconds]
     */
    private fun getOrRefreshSid(): String {
        val now = System.currentTimeMillis()
        val lastUsed = prefs.getLong(KEY_SID_LAST_USED, 0L)
        val existingSid = prefs.getString(KEY_SID, null)
        // Example: 1,799,000 ms since last use is under 1,800,000, so the sid is reused and its
        // timestamp refreshed; at exactly 1,800,000 ms a new sid is made. Since every sent event
        // refreshes it, 50-second heartbeats keep a playing session alive.
        return if (existingSid != null && (now - lastUsed) < SESSION_TIMEOUT_MS) {
            prefs.edit().putLong(KEY_SID_LAST_USED, now).apply()
            existingSid
        } else {
            // Example: now = 5,000,999 ms gives the suffix 5000, because integer division drops
            // the remainder.
            val sid = "${did}_${now / 1000}"
            prefs.edit()
                .putString(KEY_SID, sid)
                .putLong(KEY_SID_LAST_USED, now)
                .apply()
            sid
        }
    }

    fun notifyMediaLoaded(position: Double) {
        sendEvent("mloaded", position, "PAUSED")
    }

    fun notifyPlay(position: Double) {
        // The flag is never reset, so "firstplay" is sent once per instance, even across DVR mode
        // changes.
        if (!hasCalledFirstPlay) {
            hasCalledFirstPlay = true
            sendEvent("firstplay", position, "PLAYING")
        } else {
            sendEvent("play", position, "PLAYING")
        }
        isPlaying = true
        // Timing ticks begin after the play event is sent; calling play again while playing leaves
        // the existing timer in place.
        startTimer()
    }

    fun notifyPause(position: Double) {
        isPlaying = false
        stopTimer()
        sendEvent("pause", position, "PAUSED")
    }

    fun notifyEndPlay(position: Double) {
        isPlaying = false
        stopTimer()
        sendEvent("endplay", position, "PAUSED")
    }

    /**
     * Seek, fullscreen and mute pass the caller's status through and do not touch isPlaying or the
     * timer.
     */
    fun notifySeek(position: Double, playerStatus: String) =
        sendEvent("seek", position, playerStatus)

    fun notifyFullscreen(position: Double, playerStatus: String) =
        sendEvent("fullscreen", position, playerStatus)

    fun notifyMute(position: Double, playerStatus: String) =
        sendEvent("mute", position, playerStatus)

    fun updateCurrentPosition(position: Double) {
        lastKnownPosition = position
    }

    /**
     * Resets both counters but keeps the timer running and keeps hasCalledFirstPlay, so playback
     * continues without a new "firstplay".
     */
    fun notifyDVRModeChanged(isDVR: Boolean) {
        pageType = if (isDVR) "CATCHUP" else "LIVE"
        secsPlayed = 0
        heartbeatTick = 0
    }

    fun release() {
        isPlaying = false
        stopTimer()
        // Callbacks are removed before sending, so no heartbeat can follow "dispose".
        sendEvent("dispose", lastKnownPosition, "PAUSED")
    }

    private fun startTimer() {
        if (tickRunnable != null) return
        // Ticks every second; sends a heartbeat every 50 played seconds
        tickRunnable = object : Runnable {
            override fun run() {
                // Example: play at t=0 gives ticks at 1 s through 50 s; the 50th tick sends "mhb"
                // and resets the count, so the next heartbeat comes at 100 s.
                if (isPlaying) {
                    secsPlayed++
                    heartbeatTick++
                    if (heartbeatTick >= 50) {
                        sendEvent(
                            "mhb",
                            lastKnownPosition,
                            "PLAYING"
                        )
                        heartbeatTick = 0
                    }
                }
                // Reschedules itself every second until stopTimer removes it.
                handler.postDelayed(this, 1000L)
            }
        }
        // The first tick lands one second after start, so a pause within that second adds no
        // played seconds.
        handler.postDelayed(tickRunnable!!, 1000L)
    }

    private fun stopTimer() {
        tickRunnable?.let { handler.removeCallbacks(it) }
        tickRunnable = null
    }

    private fun sendEvent(event: String, position: Double, status: String) {
        // Called for every event, so every send also refreshes the session's last-used time.
        val sid = getOrRefreshSid()

        val params = buildString {
            append("event=$event")
            append("&dataset=$datasetId")
            append("&cid=$contentId")
            append("&channel=$channel")
            append("&pageType=$pageType")
            append("&sysEnv=$sysEnv")
            append("&secsPlayed=$secsPlayed")
            append("&playerStatus=$status")
            // toInt() truncates toward zero, so 12.9 is reported as 12.
            append("&currentPosition=${position.toInt()}")
            append("&did=$did")
            append("&sid=$sid")
            append("&cb=${System.currentTimeMillis()}")
            // uid is added only when userId is non-null and not blank.
            userId?.takeIf { it.isNotBlank() }?.let { append("&uid=$it") }
        }
        val urlString = "${Util.platformUrl(TRACK_URL)}?$params"

        Log.d(TAG, "Sending event: $event | $urlString")

        // Separate threads mean events may reach the server in a different order than they were
        // sent.
        Thread {
            try {
                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Connect and read each time out after 5 s, which bounds how long a sending thread
                // can block.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                // Reading the response code sends the request; failures are logged and dropped
                // without retry.
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
                // Any exception, including a malformed URL, is logged with the event name and the
                // event is lost.
                Log.w(TAG, "Failed to send event $event: ${e.message}")
            }
        }.start()
    }
}
