/*
 * Queues playback analytics events as JSON objects and periodically uploads them in batches. Each
 * add method builds an event with shared identity fields from the player and config, stamps date,
 * account and content, and appends it to eventsJsonArray. A Timer fires every
 * PING_INTERVAL_SECONDS and posts track() to the main looper. track() samples the player for
 * playing and buffering events, then moves the whole queue into one payload and hands it to
 * SendDataTask on the IO dispatcher. requeue() puts an unsent batch back at the front.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MediastreamPlayerCollector {
    /**
     * Built by the second constructor from the config's environment through Util.platformUrl; the
     * no-argument constructor leaves it empty and starts no timer.
     */
    internal var TRACK_HOST: String = ""
    private val TRACK_HOST_PROD = "https://metrics.vendor.example/inbound/v1/event/register/"
    private val TRACK_HOST_DEV =
        "https://inbound-metrics-dev.vendor.example/inbound/v1/event/register/"

    /**
     * Used for both the initial delay and the period, so the first batch goes out 20000 ms after
     * startCollector and then every 20000 ms.
     */
    private val PING_INTERVAL_SECONDS = 20
    private var collectorTimer: Timer? = null

    /**
     * Pending events in insertion order; track() replaces it with an empty array when a batch
     * leaves, and requeue() replaces it with the returned batch followed by newer events.
     */
    internal var eventsJsonArray: JSONArray = JSONArray()

    internal val TAG: String = "MP-Debug"

    /**
     * Source of the playback, session and unique IDs, player position, bitrate and context; while
     * it is null, every event is dropped by fillBasicData and track() finds nothing to send.
     */
    private var mdstrm: MediastreamPlayer? = null
    private var config: MediastreamPlayerConfig? = null
    private var msContentId: String? = null

    constructor()

    /**
     * Starts the ping timer immediately, so the player and config must be ready before
     * construction.
     */
    constructor(
        player: MediastreamPlayer, config: MediastreamPlayerConfig,
        contentId: String?
    ) {
        this.mdstrm = player
        this.config = config
        this.TRACK_HOST = Util.platformUrl(when (config.environment) {
            MediastreamPlayerConfig.Environment.DEV -> TRACK_HOST_DEV
            else -> {
                TRACK_HOST_PROD
            }
        })
        this.msContentId = contentId

        startCollector()
    }

    /**
     * Affects only events built afterwards. With a null config, isLocalSource() is false and the
     * trackEnable check does not block track(), so collection continues without profile or account
     * fields.
     */
    fun setNewConfig(config: MediastreamPlayerConfig?, contentId: String?) {
        this.config = config
        this.msContentId = contentId
    }

    /**
     * Selects the follow-up event that addPlayingEvent queues after its playing event; NONE queues
     * only the playing event.
     */
    enum class EventName {
        PAUSE,
        SEEK,
        ENDED,
        NONE
    }

    /**
     * A null time leaves out player_loading_time, because org.json's put with a null value removes
     * the key.
     */
    fun addPlayerLoadEvent(time: Long?) {
        try {
            if(isLocalSource()) return
            var eventData = JSONObject()
            var eventDataDetails = JSONObject()
            // fillBasicData returns null when an ID is missing, and the run block then returns
            // from the whole method, so no partial event is queued.
            fillBasicData(eventDataDetails)?.also { eventDataDetails = it }?:run {
                return
            }
            eventDataDetails.put("player_loading_time", time)
            eventData.put("name", "player_loaded")
            eventData.put("data", eventDataDetails)
            addDateAndAccount(eventData)
            eventsJsonArray.put(eventData)
        } catch (je: JSONException) {
            Log.e(TAG, je.toString())
        }
    }

    fun addPlayEvent(position: Long) {
        try {
            if(isLocalSource()) return
            var eventData = JSONObject()
            var eventDataDetails = JSONObject()
            fillBasicData(eventDataDetails)?.also { eventDataDetails = it }?:run {
                return
            }
            // Negative positions are clamped, so -300 is sent as 0.
            val _position: Long = if (position < 0) 0 else position
            eventDataDetails.put("position", _position)
            eventData.put("name", "play")
            eventData.put("data", eventDataDetails)
            addDateAndAccount(eventData)
            eventsJsonArray.put(eventData)
        } catch (je: JSONException) {
            Log.e(TAG, je.toString())
        }
    }

    fun addPauseEvent(position: Long) {
        try {
            if(isLocalSource()) return
            var eventData = JSONObject()
            var eventDataDetails = JSONObject()
            fillBasicData(eventDataDetails)?.also { eventDataDetails = it }?:run {
                return
            }
            val _position: Long = if (position < 0) 0 else position
            eventDataDetails.put("position", _position)
            eventData.put("name", "pause")
            eventData.put("data", eventDataDetails)
            addDateAndAccount(eventData)
            eventsJsonArray.put(eventData)
        } catch (je: JSONException) {
            Log.e(TAG, je.toString())
        }
    }

    /**
     * Unlike play and pause, the position is not clamped, and a null position omits the key.
     */
    fun addContentEndEvent(position: Long?) {
        try {
            if(isLocalSource()) return
            var eventData = JSONObject()
            var eventDataDetails = JSONObject()
            fillBasicData(eventDataDetails)?.also { eventDataDetails = it }?:run {
                return
            }
            eventDataDetails.put("position", position)
            eventData.put("name", "content_end")
            eventData.put("data", eventDataDetails)
            addDateAndAccount(eventData)
            eventsJsonArray.put(eventData)
        } catch (je: JSONException) {
            Log.e(TAG, je.toString())
        }
    }

    /** Puts a batch that was not sent back in the queue, ahead of the events added since. */
    internal fun requeue(data: JSONObject) = runOnUiThread {
        // Runs on the main looper like track(), so it cannot interleave with a batch being taken.
        // Given a returned batch [a, b] and a queue [c], the queue becomes [a, b, c] by reusing
        // the batch's own array.
        val batch = data.getJSONArray("data")
        for (i in 0 until eventsJsonArray.length()) batch.put(eventsJsonArray.get(i))
        eventsJsonArray = batch
    }

    /**
     * Creates a Handler on the main looper for each call; post returns at once and the runnable
     * runs later on the main thread.
     */
    fun runOnUiThread(runnable: Runnable) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(runnable)
    }

    /**
     * currentTime is the caller's clock for this tick. For VOD it is compared with
     * previousCurrentTime to get the streamed time since the last sample, and that field is then
     * advanced to currentTime. Nothing is queued while an ad plays or while the player is missing.
     */
    @OptIn(UnstableApi::class) fun addPlayingEvent(
        currentTime: Long,
        anotherEvent: EventName
    ) {
        try {
            if(isLocalSource()) return
            if(mdstrm == null) { return }
            if (mdstrm?.msPlayer == null) return
            val position = mdstrm?.fixedCurrentTime ?: 0L
            val isPlayingAd = mdstrm?.msPlayer?.isPlayingAd ?: false
            if (isPlayingAd) return
            var eventData = JSONObject()
            var eventDataDetails = JSONObject()
            fillBasicData(eventDataDetails)?.also { eventDataDetails = it }?:run {
                return
            }
           when(mdstrm?.currentMediaConfig?.type){
               MediastreamPlayerConfig.VideoTypes.VOD -> {
                   eventDataDetails.put("position", position)

                   mdstrm?.previousCurrentTime?.also {
                    // Example: previousCurrentTime 40000 and currentTime 60000 give
                    // relative_streamed_time 20000, and the next sample measures from 60000.
                    val relativeTime = currentTime - it
                    mdstrm?.previousCurrentTime = currentTime
                    var duration: Long? = mdstrm?.msPlayer?.duration
                    eventDataDetails.put("relative_streamed_time", relativeTime)
                    eventDataDetails.put("duration", duration)
                    eventDataDetails.put("content_resolution", mdstrm?.resolution)
                    eventDataDetails.put("screen_resolution", mdstrm?.screenResolution)
                }
               }
               MediastreamPlayerConfig.VideoTypes.LIVE -> {
                   var livePosition: Long? = mdstrm?.msPlayer?.currentPosition
                   mdstrm?.msPlayer?.currentTimeline?.also { timeline ->
                       if (!timeline.isEmpty) {
                           // Report the live position relative to the current period
                           val periodIndex = mdstrm?.msPlayer?.currentPeriodIndex
                           val period = mdstrm?.period
                           if (periodIndex != null && period != null) {
                               // Example: currentPosition 90000 with the period at 30000 in the
                               // window gives a position of 60000. The subtraction is skipped if
                               // the period index or period holder is null.
                               livePosition = livePosition?.minus(
                                   timeline.getPeriod(periodIndex, period).positionInWindowMs
                               )
                           }
                           // Placed inside the non-empty check, so an empty live timeline sends a
                           // playing event with no position or streamed time.
                           eventDataDetails.put("position", livePosition)
                           mdstrm?.previousCurrentTime?.also {
                               val relativeTime = currentTime - it
                               mdstrm?.previousCurrentTime = currentTime
                               eventDataDetails.put("relative_streamed_time", relativeTime)
                               eventDataDetails.put("content_resolution", mdstrm?.resolution)
                               eventDataDetails.put("screen_resolution", mdstrm?.screenResolution)
                           }
                       }
                   }
               }
               else -> {  }
           }
            // Audio players report the bitrate under the audio key, and every other player type
            // uses the video key.
            when(mdstrm?.currentMediaConfig?.playerType) {
                MediastreamPlayerConfig.PlayerType.AUDIO -> {
                    eventDataDetails.put("content_audio_bitrate", mdstrm?.bitrate)
                }
                else -> {
                    eventDataDetails.put("content_video_bitrate", mdstrm?.bitrate)
                }
            }
            eventDataDetails.put("bandwidth", mdstrm?.bandwidth)
            eventData.put("name", "playing")
            eventData.put("data", eventDataDetails)
            addDateAndAccount(eventData)
            eventsJsonArray.put(eventData)
            // PAUSE and ENDED call track() right after queueing, so the final playing sample and
            // the pause or end event can leave in one batch without waiting for the timer. The
            // pause uses fixedCurrentTime, even for live.
            when (anotherEvent) {
                EventName.PAUSE -> {
                    addPauseEvent(position)
                    track()
                }
                EventName.ENDED -> {
                    val duration = mdstrm?.msPlayer?.duration
                    addContentEndEvent(duration)
                    track()
                }
                // A seek only queues an event; it is sent with the next timer batch. currentTime
                // is reported as the position the seek started from.
                EventName.SEEK -> {
                    val mPosition = mdstrm?.msPlayer?.currentPosition
                    addSeekEvent(mPosition, currentTime)
                }
                else -> {  }
            }
        } catch (je: JSONException) {
            Log.e(TAG, je.toString())
        }
    }

    /**
     * Both values may be null, and a null value omits its key.
     */
    fun addBufferingEvent(position: Long?, bufferingTime: Long?) {
        try {
            if(isLocalSource()) return
            var eventData = JSONObject()
            var eventDataDetails = JSONObject()
            fillBasicData(eventDataDetails)?.also { eventDataDetails = it }?:run {
                return
            }
            eventDataDetails.put("position", position)
            eventDataDetails.put("buffering_time", bufferingTime)
            eventData.put("name", "buffering")
            eventData.put("data", eventDataDetails)
            addDateAndAccount(eventData)
            eventsJsonArray.put(eventData)
        } catch (je: JSONException) {
            Log.e(TAG, je.toString())
        }
    }

    fun addSeekEvent(position: Long?, fromPosition: Long?) {
        try {
            if(isLocalSource()) return
            var eventData = JSONObject()
            var eventDataDetails = JSONObject()
            fillBasicData(eventDataDetails)?.also { eventDataDetails = it }?:run {
                return
            }
            eventDataDetails.put("position", position)
            eventDataDetails.put("from_position", fromPosition)
            eventData.put("name", "seek")
            eventData.put("data", eventDataDetails)
            addDateAndAccount(eventData)
            eventsJsonArray.put(eventData)
        } catch (je: JSONException) {
            Log.e(TAG, je.toString())
        }
    }

    fun startCollector() {
        startCollectorPing()
    }

    fun stopCollector() {
        stopCollectorPing()
    }

    /**
     * Fills and returns the same object it is given. It returns null if any of the three IDs is
     * missing, or if a put throws, and every caller treats that as "drop this event".
     */
    private fun fillBasicData(json: JSONObject): JSONObject? {
        try {
            val playbackId = mdstrm?.pbId
            val sessionId = mdstrm?.sId
            val uniqueId = mdstrm?.uId
            
            // Validate critical IDs before proceeding
            if (playbackId == null || sessionId == null || uniqueId == null) {
                if (config?.isDebug == true) {
                 Log.w(TAG, "fillBasicData: Missing required IDs - playbackId: $playbackId, sessionId: $sessionId, uniqueId: $uniqueId")
                }
                return null
            }
            
            // profile_id is added only when the config has one.
            config?.profileID?.also {
                json.put("profile_id", it)
            } 
            json.put("timestamp", getFormatedCurrentDate())
            json.put("playback_id", playbackId)
            json.put("session_id", sessionId)
            json.put("unique_id", uniqueId)
            return json
        } catch (je: JSONException) {
            Log.e(TAG, je.toString())
        }
        return null
    }

    /**
     * The explicit content ID wins, and config.id is used only when msContentId is null. A failed
     * put is logged and the event is still queued.
     */
    private fun addDateAndAccount(json: JSONObject) {
        var contentId: String? = msContentId
        if (contentId == null) {
            contentId = config?.id
        }
        try {
            json.put("date", getFormatedCurrentDate())
            json.put("account_id", config?.accountID)
            json.put("content_id", contentId)
        } catch (je: JSONException) {
            Log.e(TAG, je.toString())
        }
    }




    /**
     * A new formatter on each call means no SimpleDateFormat is shared between threads. The Z
     * pattern in UTC renders the offset as +0000.
     */
    fun getFormatedCurrentDate(): String? {
        val time = Calendar.getInstance().time
        val outputFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        outputFmt.timeZone = TimeZone.getTimeZone("UTC")
        return outputFmt.format(time)
    }

    /**
     * Runs on the Timer's background thread and only posts track() to the main looper, so the
     * queue and player are read on the main thread.
     */
    inner class CollectorTask : TimerTask() {
        override fun run() {
            runOnUiThread(
                Runnable { track() })
        }
    }

    /**
     * Returns early when tracking is disabled or a source is set. Otherwise it samples a playing
     * event, for VOD with fixedCurrentTime or for live with the period-relative position, and a
     * buffering event, then sends the whole queue if there is a context and the network is
     * connected. Without a network the events stay queued and build up until a later tick.
     */
    @OptIn(UnstableApi::class)
    fun track() {
        try {
            if (config?.trackEnable  == false || isLocalSource()) {
                return
            }
             val data = JSONObject()
            mdstrm?.let {
                if (it.isPlaying == true) {
                    when (it.currentMediaConfig?.type) {
                        MediastreamPlayerConfig.VideoTypes.VOD -> {
                            mdstrm?.fixedCurrentTime?.also {
                                addPlayingEvent(it, EventName.NONE)
                            }
                        }
                        MediastreamPlayerConfig.VideoTypes.LIVE -> {
                            var livePosition = mdstrm?.msPlayer?.currentPosition
                            mdstrm?.msPlayer?.currentTimeline?.also { timeline ->
                                if (!timeline.isEmpty) {
                                    val periodIndex = mdstrm?.msPlayer?.currentPeriodIndex
                                    val period = mdstrm?.period
                                    // The live position computed here becomes addPlayingEvent's
                                    // currentTime, so relative_streamed_time for live is the
                                    // change in this position between samples.
                                    if (livePosition != null && periodIndex != null && period != null) {
                                        livePosition = livePosition?.minus(
                                            timeline.getPeriod(periodIndex, period).positionInWindowMs
                                        )
                                    }
                                    livePosition?.also {
                                        addPlayingEvent(it, EventName.NONE)
                                    }
                                }
                            }
                        }
                        else -> {  }
                    }
                }
                if (it.isBuffering == true) {
                    // bufferingInit is reset right after, so each tick reports only the buffering
                    // time since the previous tick. For example, an init 5000 ms ago yields
                    // buffering_time 5000.
                    val updateInterval: Long = System.currentTimeMillis() - mdstrm?.bufferingInit!!
                    addBufferingEvent(mdstrm?.getCurrentPosition(), updateInterval)
                    mdstrm?.bufferingInit = System.currentTimeMillis()
                }
            }
            Log.w(TAG,"AnalyticsTrack: $eventsJsonArray")
            if (eventsJsonArray.length() > 0) {
                val context: Context? = mdstrm?.playerContext
                if (context != null && isNetworkAvailable(context)) {
                    // Runs before the queue is swapped out, so every event in the batch has a
                    // date.
                    updateDateField()
                    data.put("data", eventsJsonArray)
                    // The batch leaves the queue, so events added during the upload go into the
                    // next one. The upload runs off the caller's thread.
                    eventsJsonArray = JSONArray()
                    GlobalScope.launch { sendData(data) }
                }
            }
        } catch (je: JSONException) {
            Log.e(TAG, je.toString())
        }
    }

    /**
     * optString yields an empty string for a missing key, so events without a date and events with
     * an empty date both get the current time. Existing dates are kept.
     */
    private fun updateDateField() {
        val newDateValue = getFormatedCurrentDate()
        val length: Int = eventsJsonArray.length()
        for (i in 0 until length) {
            val jsonObject: JSONObject = eventsJsonArray.getJSONObject(i)
            val currentDate: String = jsonObject.optString("date")
            if (currentDate.equals("")) {
                jsonObject.put("date", newDateValue)
            }
        }
    }

    /**
     * Moves the blocking work onto the IO dispatcher; the GlobalScope launch in track() means the
     * caller never waits for the upload.
     */
    private suspend fun sendData(data: JSONObject) {
        withContext(Dispatchers.IO) {
            SendDataTask(data, this@MediastreamPlayerCollector).run()
        }
    }

    /**
     * The null check keeps repeated starts from scheduling a second timer.
     */
    private fun startCollectorPing() {
        try {
            if (collectorTimer == null) {
                collectorTimer = Timer()
                collectorTimer!!.schedule(
                    CollectorTask(),
                    (PING_INTERVAL_SECONDS * 1000).toLong(),
                    (PING_INTERVAL_SECONDS * 1000).toLong()
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared to let
     * startCollectorPing create a fresh one.
     */
    private fun stopCollectorPing() {
        try {
            if (collectorTimer != null) {
                collectorTimer!!.cancel()
                collectorTimer!!.purge()
                collectorTimer = null
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Any failure, such as a missing service, counts as offline, which keeps the batch queued
     * rather than sending it.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        return try {
            val connectivityManager = context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            activeNetworkInfo != null && activeNetworkInfo.isConnected
        } catch (exp: Exception) {
            false
        }
    }

    /**
     * Whenever the config has a src, every add method and track() return without doing anything.
     */
    private fun isLocalSource(): Boolean {
        return config?.src != null
    }
}
