/*
 * Tracks which DAI ad is on screen so its clickthrough URL can be offered. After
 * setMediastreamPlayer, startPoller starts two timers. One fetches the stream's metadata JSON on a
 * background coroutine every polling_frequency seconds. The other checks each second, on the main
 * thread, whether playback has reached the first queued media event, and records that event's ad
 * key. getClickthroughUrl maps the current key to a URL through the metadata. The stop methods and
 * cancelServiceScope shut these parts down separately.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import am.mediastre.mediastreamplatformsdkandroid.api.ApiService

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MediastreamDAIController {

    private val TAG = MediastreamDAIController::class.java.name

    private var POLLING_FRECUENCY: Int = 10
    private val VERIFY_MEDIA_FRECUENCY: Int = 1
    /**
     * Number of consecutive empty-queue checks before the clicker view is hidden; at one check per
     * second, that is about three seconds.
     */
    private val VERIFY_UI_RETRIES: Int = 3

    private var VERIFY_UI_CURRENT_RETRY: Int = 0
    private var MEDIA_VERIFICATION_URL: String? = null
    private var MEDIA_METADATA_URL: String? = null

    private var pollerTimer: Timer? = null
    private var verifyMediaTimer: Timer? = null
    private var pollerInit: Boolean = false
    private var verifyMediaInit: Boolean = false
    private var config: MediastreamDAIConfig? = null
    private var mdstrm: MediastreamPlayer? = null

    constructor() {}

    private val mediaIdsQueue: ArrayList<JSONObject> = ArrayList()
    private var metadataJSON: JSONObject? = null
    private var currentAdKey: String? = null

    ////  COROUTINES    ////
    private var serviceScope = CoroutineScope(Dispatchers.Default)

    constructor(config: MediastreamDAIConfig) {
        this.config = config
        this.POLLING_FRECUENCY = config.polling_frequency
        // Built only here, so a controller made with the no-arg constructor has no URL and
        // getMetaData returns at once.
        this.MEDIA_METADATA_URL = Util.platformUrl("https://dai.google.com/linear/v1/pa/event/${config.assetKey}/stream/${config.stream_id}/metadata")
    }

    // Routes the DAI manifest through the platform host for the configured environment.
    fun getFixedUrl(inheritQuery: String): String {
        var mdstrmHost = "streamhost.example/live-stream-gdai/${config?.id}"
        if (this.config?.environment === MediastreamDAIConfig.Environment.DEV) {
            mdstrmHost = "develop.streamhost.example/live-stream-gdai/${config?.id}"
        }
        return this.config?.stream_manifest!!.replace("dai.google.com", mdstrmHost, false) + inheritQuery
    }

    fun setMediastreamPlayer(mdstrm: MediastreamPlayer?) {
        this.mdstrm = mdstrm
    }
    fun startPoller() {
        startPollerPing()
        startVerifyMediaPing()
    }

    fun addMediaEventToQueue(mediaEvent: JSONObject?) {
        if (mediaEvent != null) {
            mediaIdsQueue.add(mediaEvent)
        }
    }

    fun stopPollerPing() {
        pollerTimer?.cancel();
        pollerTimer?.purge();
        pollerTimer = null;
        pollerInit = false;
    }

    private fun startPollerPing() {
        try {
            // Both guards make repeated startPoller calls no-ops until stopPollerPing resets them.
            if (pollerTimer == null && !pollerInit) {
                pollerInit = true;
                pollerTimer = Timer();
                val pollingFrequency = (config?.polling_frequency ?: 10);
                // The first fetch waits one full period: with a frequency of 10, fetches happen at
                // 10 s, 20 s, and so on.
                pollerTimer?.schedule(PollerTask(), (pollingFrequency * 1000).toLong(), (pollingFrequency * 1000).toLong());
            }
        } catch (e: Exception) {}
    }

    fun stopVerifyMediaPing() {
        verifyMediaTimer?.cancel();
        verifyMediaTimer?.purge();
        verifyMediaTimer = null;
        verifyMediaInit = false;
    }

    private fun startVerifyMediaPing() {
        try {
            if (verifyMediaTimer == null && !verifyMediaInit) {
                verifyMediaInit = true;
                verifyMediaTimer = Timer();
                verifyMediaTimer?.schedule(VerifyMediaTask(), (VERIFY_MEDIA_FRECUENCY * 1000).toLong(), (VERIFY_MEDIA_FRECUENCY * 1000).toLong());
            }
        } catch (e: Exception) {}
    }

    inner class PollerTask : TimerTask() {
        override fun run() {
            // Runs on the Timer thread and hands the network work to a coroutine. Once
            // serviceScope is cancelled, no new fetch runs, but the timer keeps firing.
            serviceScope.launch {
                getMetaData()
            }
        }
    }

    inner class VerifyMediaTask : TimerTask() {
        override fun run() {
            verifyMedia();
        }
    }

    internal suspend fun getMetaData() {
        if (this.MEDIA_METADATA_URL.isNullOrEmpty()) {
            return;
        }
        withContext(Dispatchers.IO) {
            try {
                Log.w("am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer", "MEDIA_METADATA_URL: $MEDIA_METADATA_URL");
                // The base URL comes from a new MediastreamPlayerConfig's environment, not from
                // this controller's config; the full metadata URL is passed separately.
                val service = ApiService(MediastreamPlayerConfig().environment.url);
                val metaData = service.getMetaData(MEDIA_METADATA_URL!!);
                if (metaData.isSuccessful) {
                    val jsonResponse = metaData.body()?.string();
                    // Only a successful, non-empty body replaces metadataJSON, so failed or empty
                    // responses keep the previous metadata. A parse error is caught and logged
                    // below.
                    if (!jsonResponse.isNullOrEmpty()) {
                        metadataJSON = JSONObject(jsonResponse);
                    }
                    Log.w(TAG, "metadataJSON: $metadataJSON");
                }
            } catch (e: java.lang.Exception) {
                Log.e(TAG, "Error while get metadata: " + e.message);
            }
        }
    }

    @OptIn(UnstableApi::class)
    fun verifyMedia() {
        // The emptiness check runs on the timer thread, while the read and removal run later on
        // the main thread.
        if (mediaIdsQueue.isNotEmpty()) {
            try {
                runOnUiThread {
                    VERIFY_UI_CURRENT_RETRY = 0;
                    // The first queued event stays queued until playback reaches its timestamp.
                    val mediaEvent = mediaIdsQueue.firstOrNull();
                    val mediaId = mediaEvent?.optString("mediaId");
                    val timestamp = mediaEvent?.optLong("timestamp");
                    var adKey: String? = null;

                    // Until metadata has arrived at least once and a player with msPlayer is
                    // attached, no event is removed and currentAdKey becomes null.
                    if (metadataJSON != null && mdstrm != null && mdstrm!!.msPlayer != null) {
                        mdstrm?.showDaiClickerView(true);
                        val verifyTimestamp = if (timestamp != null) {
                            // Example: an event at 12000 with currentPosition 11500 stays queued;
                            // on a later tick with a position of 12300 it is removed.
                            timestamp <= mdstrm!!.msPlayer!!.currentPosition;
                        } else {
                            false;
                        };

                        if (verifyTimestamp) {
                            mediaIdsQueue.remove(mediaEvent);
                            // Looks up tags[mediaId].ad in the metadata; optString yields an empty
                            // string when the ad field is missing.
                            adKey = metadataJSON?.optJSONObject("tags")?.optJSONObject(mediaId)?.optString("ad");
                        }
                    }
                    // Overwritten on every tick that has queued events, so it returns to null on
                    // ticks where the head event is not yet reached.
                    currentAdKey = adKey;
                }
            } catch (e: java.lang.Exception) {
                Log.e(TAG, "Error: " + e.message);
            }
        } else {
            // Counted with == against VERIFY_UI_RETRIES, so the view is hidden once, and the
            // counter keeps growing until a tick with queued events resets it.
            VERIFY_UI_CURRENT_RETRY += 1;
            if (VERIFY_UI_CURRENT_RETRY == VERIFY_UI_RETRIES) {
                mdstrm?.showDaiClickerView(false)
                currentAdKey = null;
            }
        }
    }

    /**
     * Posts the block to the main looper, because the player and views are touched there and the
     * timer thread cannot touch them.
     */
    private fun runOnUiThread(runnable: Runnable) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(runnable)
    }

    fun getClickthroughUrl(): String {
        // Returns an empty string when there is no current ad key, no metadata, or no
        // clickthrough_url for that ad.
        return currentAdKey?.let { metadataJSON?.optJSONObject("ads")?.optJSONObject(it)?.optString("clickthrough_url") } ?: ""
    }

    fun cancelServiceScope() {
        serviceScope.cancel()
    }
}
