/*
 * Collects playback analytics for one ExoPlayer item as JSON events in an in-memory queue and
 * uploads them in batches. Each add method builds its record from fillBasicData (timestamp and
 * ids) and addDateAndAccount (date, account and content), then appends it to eventsJsonArray.
 * startCollector schedules a Timer that posts track() to the main looper every 20 seconds. track
 * adds playing and buffering samples, hands the whole queue to sendData on an IO coroutine when
 * the network reports internet capability, and starts a fresh queue. A failed upload is posted
 * back through requeue ahead of newer events, and release stops the timer, cancels the scope and
 * drops whatever is still queued.
 */
package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.api.ApiService

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.BandwidthMeter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Analytics collector for tracking player events and sending them to the analytics server.
 *
 * This class handles analytics data collection, batching, and transmission for the Reels Player.
 * It tracks playback events like play, pause, buffering, seeking, and sends them in batches.
 */
class ReelsPlayerCollector(
    private val exoPlayer: ExoPlayer, // NOSONAR
    private val context: Context, // NOSONAR
    private val playbackId: String?, // NOSONAR
    private val sessionId: String?, // NOSONAR
    private val uniqueId: String?, // NOSONAR
    private val accountId: String?, // NOSONAR
    val contentId: String, // NOSONAR
    val environment: MediastreamPlayerConfig.Environment, // NOSONAR
    private val bandwidthMeter: BandwidthMeter
) {
    private val TRACK_HOST_PROD = "https://metrics.tracking.example/inbound/v1/event/register/"
    private val TRACK_HOST_DEV = "https://inbound-metrics-dev.tracking.example/inbound/v1/event/register/"
    /**
     * Seconds between collector ticks; startCollectorPing multiplies it by 1000L, so the first
     * tick comes after 20 000 ms and later ticks follow every 20 000 ms.
     */
    private val PING_INTERVAL_SECONDS = 20

    val TAG = "ANALYTICSREEL" // NOSONAR

    /**
     * Null while no ping is scheduled; startCollectorPing and stopCollectorPing use that null
     * check to decide whether to act.
     */
    private var collectorTimer: Timer? = null

    /**
     * Pending events not yet handed to an upload; track, requeue and release replace the array
     * instead of clearing it, so a reference taken earlier keeps pointing at the old batch.
     */
    var eventsJsonArray = JSONArray() // NOSONAR

    /**
     * The currentTime passed to the previous addPlayingEvent; it starts at 0, so the first playing
     * event reports the whole position as relative_streamed_time.
     */
    private var previousCurrentTime = 0L
    /**
     * Wall-clock milliseconds at which the current buffering measurement began; it must be set
     * through setBufferingInit before buffering for buffering_time to be a duration.
     */
    private var bufferingInit = 0L

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; after release cancels it, no
     * further uploads are launched.
     */
    private val collectorScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    var TRACK_HOST = "" // NOSONAR

    init {
        // Chooses the dev endpoint only for Environment.DEV, with every other environment using
        // the prod one, and passes the choice through Util.platformUrl before sendData uses it.
        TRACK_HOST = Util.platformUrl(if (environment == MediastreamPlayerConfig.Environment.DEV) {
            TRACK_HOST_DEV
        } else {
            TRACK_HOST_PROD
        })
        android.util.Log.w(TAG, "Collector initialized | Content: $contentId | PID: $playbackId | SID: $sessionId")
    }

    /**
     * Adds a player_loaded event to analytics.
     */
    fun addPlayerLoadEvent(time: Long?) {
        try {
            val eventData = JSONObject()
            // fillBasicData returns null only after a JSONException, and then the event is dropped
            // without being queued.
            val eventDataDetails = fillBasicData(JSONObject()) ?: return

            // A null time makes the org.json put remove the key, so the event goes out without
            // player_loading_time.
            eventDataDetails.put("player_loading_time", time)

            eventData.put("name", "player_loaded")
            eventData.put("data", eventDataDetails)

            addDateAndAccount(eventData)

            eventsJsonArray.put(eventData)
            android.util.Log.w(TAG, "Event: player_loaded | Content: $contentId | Load time: ${time}ms")
        } catch (je: JSONException) {
            android.util.Log.e(TAG, "Error adding player_loaded event", je)
        }
    }

    /**
     * Adds a play event to analytics.
     */
    fun addPlayEvent(position: Long) {
        try {
            val eventData = JSONObject()
            val eventDataDetails = fillBasicData(JSONObject()) ?: return

            // Negative positions are clamped, so -5 is recorded as 0 while 3000 stays 3000.
            eventDataDetails.put("position", if (position >= 0) position else 0L)

            eventData.put("name", "play")
            eventData.put("data", eventDataDetails)

            addDateAndAccount(eventData)

            eventsJsonArray.put(eventData)
            android.util.Log.w(TAG, "Event: play | Content: $contentId | Position: ${position}ms")
        } catch (je: JSONException) {
            android.util.Log.e(TAG, "Error adding play event", je)
        }
    }

    /**
     * Adds a pause event to analytics.
     */
    fun addPauseEvent(position: Long) {
        try {
            val eventData = JSONObject()
            val eventDataDetails = fillBasicData(JSONObject()) ?: return

            eventDataDetails.put("position", if (position >= 0) position else 0L)

            eventData.put("name", "pause")
            eventData.put("data", eventDataDetails)

            addDateAndAccount(eventData)

            eventsJsonArray.put(eventData)
            android.util.Log.w(TAG, "Event: pause | Content: $contentId | Position: ${position}ms")
        } catch (je: JSONException) {
            android.util.Log.e(TAG, "Error adding pause event", je)
        }
    }

    /**
     * Adds a content_end event to analytics.
     */
    fun addContentEndEvent(position: Long?) {
        try {
            val eventData = JSONObject()
            val eventDataDetails = fillBasicData(JSONObject()) ?: return

            // A null position leaves the position key out of the event rather than writing a null
            // value.
            eventDataDetails.put("position", position)

            eventData.put("name", "content_end")
            eventData.put("data", eventDataDetails)

            addDateAndAccount(eventData)

            eventsJsonArray.put(eventData)
            android.util.Log.w(TAG, "Event: content_end | Content: $contentId | Position: ${position}ms")
        } catch (je: JSONException) {
            android.util.Log.e(TAG, "Error adding content_end event", je)
        }
    }

    /**
     * Adds a playing event to analytics with playback metadata.
     */
    fun addPlayingEvent(currentTime: Long) {
        try {
            // The recorded position is read from the player at this moment; the currentTime
            // argument only feeds relative_streamed_time.
            val fixedCurrentTime = exoPlayer.currentPosition
            val eventData = JSONObject()
            val eventDataDetails = fillBasicData(JSONObject()) ?: return

            eventDataDetails.put("position", fixedCurrentTime)

            // With a previous value of 40000 and currentTime 60000, relativeTime is 20000, which
            // matches one tick while playback keeps running.
            val relativeTime = currentTime - previousCurrentTime
            previousCurrentTime = currentTime

            eventDataDetails.put("relative_streamed_time", relativeTime)
            eventDataDetails.put("duration", exoPlayer.duration)

            val videoFormat = exoPlayer.videoFormat
            // The resolution is written as width then height, such as "1080x1920", and as
            // "unknown" when the player has no video format.
            videoFormat?.let { format ->
                eventDataDetails.put("content_resolution", "${format.width}x${format.height}")
            } ?: run {
                eventDataDetails.put("content_resolution", "unknown")
            }

            val metrics = context.resources.displayMetrics
            eventDataDetails.put("screen_resolution", "${metrics.widthPixels}x${metrics.heightPixels}")

            // Falls back to 0 when there is no video format; an exception from the bandwidth
            // estimate also turns into 0 instead of aborting the event.
            eventDataDetails.put("content_video_bitrate", videoFormat?.bitrate ?: 0)
            eventDataDetails.put("bandwidth", try { bandwidthMeter.bitrateEstimate } catch (e: Exception) { 0L })

            eventData.put("name", "playing")
            eventData.put("data", eventDataDetails)

            addDateAndAccount(eventData)

            eventsJsonArray.put(eventData)
            android.util.Log.w(TAG, "Event: playing | Content: $contentId | Position: ${fixedCurrentTime}ms")
        } catch (je: JSONException) {
            android.util.Log.e(TAG, "Error adding playing event", je)
        }
    }

    /**
     * Adds a buffering event to analytics.
     */
    fun addBufferingEvent(position: Long?, bufferingTime: Long?) {
        try {
            val eventData = JSONObject()
            val eventDataDetails = fillBasicData(JSONObject()) ?: return

            // Null arguments leave their keys out of the event, since the org.json put removes a
            // key whose value is null.
            eventDataDetails.put("position", position)
            eventDataDetails.put("buffering_time", bufferingTime)

            eventData.put("name", "buffering")
            eventData.put("data", eventDataDetails)

            addDateAndAccount(eventData)

            eventsJsonArray.put(eventData)
            android.util.Log.w(TAG, "Event: buffering | Content: $contentId | Position: ${position}ms | Duration: ${bufferingTime}ms")
        } catch (je: JSONException) {
            android.util.Log.e(TAG, "Error adding buffering event", je)
        }
    }

    /**
     * Adds a seek event to analytics.
     */
    fun addSeekEvent(position: Long?, fromPosition: Long?) {
        try {
            val eventData = JSONObject()
            val eventDataDetails = fillBasicData(JSONObject()) ?: return

            eventDataDetails.put("position", position)
            eventDataDetails.put("from_position", fromPosition)

            eventData.put("name", "seek")
            eventData.put("data", eventDataDetails)

            addDateAndAccount(eventData)

            eventsJsonArray.put(eventData)
            android.util.Log.w(TAG, "Event: seek | Content: $contentId | From: ${fromPosition}ms → To: ${position}ms")
        } catch (je: JSONException) {
            android.util.Log.e(TAG, "Error adding seek event", je)
        }
    }

    /**
     * Starts the analytics collector timer.
     */
    fun startCollector() {
        startCollectorPing()
    }

    /**
     * Stops the analytics collector timer.
     */
    fun stopCollector() {
        stopCollectorPing()
    }

    private fun startCollectorPing() {
        try {
            // Calling start again while a timer exists keeps the existing schedule, so there is
            // never more than one ticking task.
            if (collectorTimer == null) {
                collectorTimer = Timer()
                collectorTimer?.schedule(CollectorTask(), PING_INTERVAL_SECONDS * 1000L, PING_INTERVAL_SECONDS * 1000L)
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error starting collector timer", e)
        }
    }

    private fun stopCollectorPing() {
        try {
            if (collectorTimer != null) {
                // cancel ends future runs and purge drops the cancelled task; nulling the field
                // lets a later start build a new Timer, as a cancelled Timer cannot schedule
                // again.
                collectorTimer?.cancel()
                collectorTimer?.purge()
                collectorTimer = null
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error stopping collector timer", e)
        }
    }

    inner class CollectorTask : TimerTask() {
        override fun run() {
            // run executes on the Timer's own thread, so track is posted to the main looper, where
            // the player is read and the queue is swapped.
            runOnUiThread {
                track()
            }
        }
    }

    /**
     * Collects current playback state and sends analytics data to server.
     */
    fun track() {
        try {
            // Only a playing player produces a playing sample; a paused or idle one adds nothing
            // here.
            if (exoPlayer.isPlaying) {
                addPlayingEvent(exoPlayer.currentPosition)
            }

            if (exoPlayer.playbackState == Player.STATE_BUFFERING) {
                // With bufferingInit at 1000 and the clock at 21000, buffering_time is 20000;
                // resetting it afterwards makes the next tick report only the time buffered since
                // this one.
                val bufferingTime = System.currentTimeMillis() - bufferingInit
                addBufferingEvent(exoPlayer.currentPosition, bufferingTime)
                bufferingInit = System.currentTimeMillis()
            }

            // An empty queue sends nothing, and while offline the events stay queued and go out on
            // the first tick that finds a network.
            if (eventsJsonArray.length() > 0) {
                if (isNetworkAvailable(context)) {
                    // Fills a date only into events that lack one.
                    updateDateField()
                    val data = JSONObject()
                    data.put("data", eventsJsonArray)
                    // The batch leaves the queue, so events added during the upload wait for the
                    // next tick and a slow upload is not sent twice.
                    eventsJsonArray = JSONArray()
                    collectorScope.launch { sendData(data) }
                } else {
                    android.util.Log.w(TAG, "Network offline, ${eventsJsonArray.length()} events queued")
                }
            }
        } catch (je: JSONException) {
            android.util.Log.e(TAG, "Error tracking events", je)
        }
    }

    private suspend fun sendData(data: JSONObject) {
        withContext(Dispatchers.IO) {
            try {
                val jsonData = data.toString()
                val requestBody = jsonData.toRequestBody("application/json".toMediaType())

                // A new ApiService is built for each upload with environment.url as its base, and
                // the batch is posted to TRACK_HOST.
                val responseAPI = ApiService(environment.url).setEvent(TRACK_HOST, requestBody)
                // On success the batch is dropped; any non-success status code or thrown exception
                // hands it to requeue.
                if (responseAPI.isSuccessful) {
                    android.util.Log.w(TAG, "Sent ${data.getJSONArray("data").length()} events to server | Content: $contentId")
                } else {
                    android.util.Log.e(TAG, "Failed to send events | Code: ${responseAPI.code()} | ${data.getJSONArray("data").length()} events queued | Content: $contentId")
                    // On a failure or exception the batch goes back to the queue and out again
                    // with the next tick.
                    requeue(data)
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error sending analytics data", e)
                requeue(data)
            }
        }
    }

    private fun fillBasicData(json: JSONObject): JSONObject? {
        return try {
            // Every event gets a timestamp, while the playback, session and unique ids are added
            // only when they are neither null nor empty.
            json.put("timestamp", getFormatedCurrentDate())

            if (!playbackId.isNullOrEmpty()) {
                json.put("playback_id", playbackId)
            }

            if (!sessionId.isNullOrEmpty()) {
                json.put("session_id", sessionId)
            }

            if (!uniqueId.isNullOrEmpty()) {
                json.put("unique_id", uniqueId)
            }

            json
        } catch (je: JSONException) {
            android.util.Log.e(TAG, "Error filling basic data", je)
            null
        }
    }

    private fun addDateAndAccount(json: JSONObject) {
        try {
            json.put("date", getFormatedCurrentDate())
            // A null accountId makes put remove the key, so account_id is missing from that event.
            json.put("account_id", accountId)
            json.put("content_id", contentId)
        } catch (je: JSONException) {
            android.util.Log.e(TAG, "Error adding date and account", je)
        }
    }

    private fun getFormatedCurrentDate(): String {
        val time = Calendar.getInstance().time
        // Formato: "yyyy-MM-dd'T'HH:mm:ssZ" para obtener +0000 en lugar de +00:00
        val outputFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        // Forcing UTC together with the Z pattern always renders the offset as +0000; a new
        // formatter is built per call because SimpleDateFormat instances are not thread-safe.
        outputFmt.timeZone = TimeZone.getTimeZone("UTC")
        return outputFmt.format(time)
    }

    private fun updateDateField() {
        val newDateValue = getFormatedCurrentDate()
        for (i in 0 until eventsJsonArray.length()) {
            val jsonObject = eventsJsonArray.getJSONObject(i)
            // optString returns an empty string for a missing key, so only events without a date
            // are stamped.
            val currentDate = jsonObject.optString("date")
            if (currentDate.isNullOrEmpty()) {
                jsonObject.put("date", newDateValue)
            }
        }
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, no capabilities or any exception all count as offline; only the
            // INTERNET capability is checked, not whether the connection is validated.
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            false
        }
    }

    /** Puts a batch that was not sent back in the queue, ahead of the events added since. */
    private fun requeue(data: JSONObject) = runOnUiThread {
        // With a failed batch [a, b] and a queue of [c], the result is [a, b, c], so older events
        // keep their place ahead of newer ones.
        val batch = data.getJSONArray("data")
        for (i in 0 until eventsJsonArray.length()) batch.put(eventsJsonArray.get(i))
        eventsJsonArray = batch
    }

    private fun runOnUiThread(runnable: Runnable) {
        // A new Handler is built on each call, and the runnable is always posted, never run
        // inline, even when the caller is already on the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(runnable)
    }

    /**
     * Sets the starting point that track subtracts from the clock for the next buffering sample.
     */
    fun setBufferingInit(time: Long) {
        bufferingInit = time
    }

    /**
     * Libera recursos del collector
     */
    fun release() {
        try {
            stopCollector()
            collectorScope.cancel()
            // Events still queued at release are discarded without being sent.
            eventsJsonArray = JSONArray()
            android.util.Log.w(TAG, "Collector released | Content: $contentId")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error releasing collector", e)
        }
    }
}
