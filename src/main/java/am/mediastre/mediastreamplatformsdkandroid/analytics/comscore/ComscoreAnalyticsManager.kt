/*
 * Reports player events to Comscore streaming measurement. initialize reads the query parameters
 * of a base measurement URL, registers the c2 value as publisher ID, starts Analytics and creates
 * one StreamingAnalytics; until that succeeds, and again after release, the session and event
 * methods do nothing beyond an optional log line. notifyPlaybackSessionCreated opens a session and
 * builds its metadata from the URL parameters, the content details and custom values. The play,
 * pause, seek, end, buffer, ad and replay calls then report into that session. isPlaying and
 * isSeeking are shared by the play, pause, seek, end and replay calls so that repeated play or
 * pause events are sent once, and lastMetadata lets a replay reopen a session with the same
 * labels.
 */
package am.mediastre.mediastreamplatformsdkandroid.analytics.comscore

import am.mediastre.mediastreamplatformsdkandroid.model.config.Comscore
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain

import android.content.Context
import android.net.Uri
import android.util.Log

import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import com.comscore.streaming.ContentMetadata
import com.comscore.streaming.StreamingAnalytics

/**
 * One instance holds the session state for one player; the context is used only by Analytics.start
 * in initialize.
 */
class ComscoreAnalyticsManager(private val context: Context) {

    companion object {
        const val TAG = "ComscoreAnalytics"
        
        // Comscore parameters from URL
        private const val PARAM_C1 = "c1"
        /**
         * c2 is the one parameter initialize requires; without it no client is added and the
         * manager stays uninitialized.
         */
        private const val PARAM_C2 = "c2"
        /**
         * Taken from the URL when present; otherwise setContentMetadata fills it with
         * DEFAULT_MEDIA_PLAYER.
         */
        private const val PARAM_NS_ST_MP = "ns_st_mp"
        /**
         * Used as the application name when the URL has it; otherwise DEFAULT_APP_NAME is used.
         */
        private const val PARAM_NS_AP_AN = "ns_ap_an"
        
        // Default values
        private const val DEFAULT_APP_NAME = "MediastreamPlayer"
        /**
         * These defaults apply only to keys that the URL and content values left unset.
         */
        private const val DEFAULT_MEDIA_PLAYER = "Mediastream/MobilePlayer"
        private const val MEDIA_VERSION = "1.0.0"
        
        // Content classification constants
        private const val CONTENT_CLASS_SHORT = "vc11"
        /**
         * getContentClassification picks one of these; LIVE takes precedence over duration, and
         * the 600000 ms threshold separates short from long.
         */
        private const val CONTENT_CLASS_LONG = "vc12"
        private const val CONTENT_CLASS_LIVE = "vc13"
        
        // Duration threshold for long form content (10 minutes in milliseconds)
        private const val LONG_FORM_THRESHOLD_MS = 600000L
    }

    /**
     * Created by initialize and set to null by release; every event method checks it together with
     * isInitialized.
     */
    private var streamingAnalytics: StreamingAnalytics? = null
    /**
     * Becomes true only after all checks pass and Analytics has started; an exception in
     * initialize resets it to false.
     */
    private var isInitialized = false
    /**
     * True between a sent play and the next pause, seek, end or replay; it keeps repeated plays
     * from being sent twice.
     */
    private var isPlaying = false
    /**
     * Set by a seek so that a pause during the seek is still sent even though isPlaying is false.
     */
    private var isSeeking = false
    // The content metadata last applied, applied again to the session a replay starts.
    private var lastMetadata: ContentMetadata? = null
    /**
     * Query parameters of the base URL. They go into every metadata map first, so content values
     * and custom values can override them.
     */
    private var comscoreParams = mapOf<String, String>()

    /**
     * Initialize Comscore analytics with the provided configuration and content details
     */
    fun initialize(
        comscoreConfig: Comscore?,
        comscoreCustoms: HashMap<String, String>?,
        mediaInfo: ConfigMain?
    ) {
        // Any exception from parsing or the SDK lands in the catch, which leaves the manager
        // uninitialized.
        try {
            // A null config or enabled set to false only logs; no SDK call is made.
            if (comscoreConfig != null && comscoreConfig.enabled) {
                val baseMeasurementUrl = comscoreConfig.base_measurement_url

                // Returns before any SDK call, so isInitialized stays false.
                if (baseMeasurementUrl.isNullOrEmpty()) {
                    Log.e(TAG, "Comscore base_measurement_url is required but not provided")
                    return
                }

                // Parse parameters from the base measurement URL
                comscoreParams = parseUrlParameters(baseMeasurementUrl)

                // A URL with no query string, or one that failed to parse, yields an empty map and
                // stops initialization here.
                if (comscoreParams.isEmpty()) {
                    Log.e(TAG, "Failed to parse parameters from base_measurement_url")
                    return
                }

                // Extract publisher ID (c2) from parsed parameters
                val publisherId = comscoreParams[PARAM_C2]
                // For a URL ending in ?c1=2&c2=123, publisherId is "123".
                if (publisherId.isNullOrEmpty()) {
                    Log.e(TAG, "Publisher ID (c2) not found in base_measurement_url")
                    return
                }

                // Configure Comscore
                val publisherConfiguration = PublisherConfiguration.Builder()
                    .publisherId(publisherId)
                    .build()

                // The client is added before Analytics.start so that it is configured when
                // collection starts.
                Analytics.getConfiguration().addClient(publisherConfiguration)
                
                // Set application name from parameters or use default
                val appName = comscoreParams[PARAM_NS_AP_AN] ?: DEFAULT_APP_NAME
                Analytics.getConfiguration().setApplicationName(appName)

                // Start Analytics
                Analytics.start(context)

                // Create streaming analytics instance
                streamingAnalytics = StreamingAnalytics()

                // Set only at the end, so an early return or an exception leaves it false.
                isInitialized = true
                Log.w(TAG, "Comscore analytics initialized successfully")
                Log.w(TAG, "Publisher ID: $publisherId, App Name: ${comscoreParams[PARAM_NS_AP_AN]}")
                Log.w(TAG, "Parsed parameters: $comscoreParams")

            } else {
                Log.w(TAG, "Comscore analytics is disabled")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Comscore analytics", e)
            isInitialized = false
        }
    }

    /**
     * Parse URL parameters from the base measurement URL string
     */
    private fun parseUrlParameters(url: String): Map<String, String> {
        // queryParameterNames is a set, so a repeated name appears once, and getQueryParameter
        // returns its first decoded value.
        val params = mutableMapOf<String, String>()
        
        // On an exception the parameters collected so far are returned, and initialize treats an
        // empty result as failure.
        try {
            val uri = Uri.parse(url)
            for (paramName in uri.queryParameterNames) {
                val paramValue = uri.getQueryParameter(paramName)
                if (paramValue != null) {
                    params[paramName] = paramValue
                }
            }
            Log.w(TAG, "Parsed ${params.size} parameters from URL")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse URL parameters", e)
        }
        
        return params
    }

    /**
     * Notify playback session created with media information
     */
    fun notifyPlaybackSessionCreated(
        mediaInfo: ConfigMain? = null,
        comscoreCustoms: HashMap<String, String>? = null,
        contentId: String? = null,
        contentType: String? = null,
        duration: Long = 0L
    ) {
        // Without initialize only a warning is logged and no session or metadata is created.
        if (isInitialized && streamingAnalytics != null) {
            try {
                // The session is created before the metadata so that the labels attach to the new
                // session.
                streamingAnalytics?.createPlaybackSession()
                
                // Set content metadata
                setContentMetadata(
                    mediaInfo = mediaInfo,
                    comscoreCustoms = comscoreCustoms,
                    contentId = contentId,
                    contentType = contentType,
                    duration = duration
                )
                
                Log.w(TAG, "Playback session created for content: $contentId, type: $contentType, duration: ${duration}ms")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to create playback session", e)
            }
        } else {
            Log.w(TAG, "Cannot create playback session - Comscore not initialized")
        }
    }

    /**
     * Set content metadata for Comscore using parameters from URL and content info
     */
    fun setContentMetadata(
        mediaInfo: ConfigMain?,
        comscoreCustoms: HashMap<String, String>?,
        contentId: String?,
        contentType: String?,
        duration: Long = 0L
    ) {
        if (isInitialized && streamingAnalytics != null) {
            try {
                // Start with base parameters from URL
                val metadata = mutableMapOf<String, String>()
                // Later steps decide overrides. URL values are replaced by content id, type,
                // length and class. The title and defaults fill only missing keys, and customs
                // replace everything. Example: URL ns_st_ci=A with contentId "B" gives "B"; a
                // custom ns_st_ci of "C" then gives "C".
                metadata.putAll(comscoreParams)
                
                // Add content-specific information
                contentId?.let { metadata["ns_st_ci"] = it }
                // The type is lower-cased, so "VOD" is sent as "vod".
                contentType?.let { metadata["ns_st_ty"] = it.lowercase() }
                
                // Set duration if available
                if (duration > 0) {
                    // A duration of 0 or less leaves ns_st_cl unset, or keeps any value that came
                    // from the URL.
                    metadata["ns_st_cl"] = duration.toString()
                }
                
                // Set content classification based on type and duration
                val contentClassification = getContentClassification(contentType, duration)
                // Always written, replacing any ns_st_ct from the URL; only a custom value can
                // override it.
                metadata["ns_st_ct"] = contentClassification
                
                // Add mediaInfo title if not already provided
                mediaInfo?.let { media ->
                    media.title?.let { title ->
                        if (!metadata.containsKey("ns_st_pr")) {
                            // The title is used only when neither the URL nor an earlier step
                            // supplied ns_st_pr.
                            metadata["ns_st_pr"] = title
                        }
                    }
                }
                
                // Ensure required parameters have defaults
                if (!metadata.containsKey(PARAM_NS_ST_MP)) {
                    metadata[PARAM_NS_ST_MP] = DEFAULT_MEDIA_PLAYER
                }
                if (!metadata.containsKey("ns_st_mv")) {
                    metadata["ns_st_mv"] = MEDIA_VERSION
                }
                if (!metadata.containsKey("ns_st_pn")) {
                    // ns_st_pn defaults to "1" when absent.
                    metadata["ns_st_pn"] = "1"
                }
                
                // Add comscore_customs values
                comscoreCustoms?.let { customs ->
                    metadata.putAll(customs)
                    // Customs are added last, so they override URL, content and default values for
                    // the same key.
                    Log.w(TAG, "Added ${customs.size} custom parameters from comscore_customs")
                }

                // Build ContentMetadata
                val contentMetadata = ContentMetadata.Builder()

                // Add custom labels (Comscore-specific parameters)
                metadata.forEach { (key, value) ->
                    contentMetadata.customLabels(mapOf(key to value))
                }

                // The built metadata is also kept in lastMetadata so notifyReplay can apply it to
                // the next session.
                streamingAnalytics?.setMetadata(contentMetadata.build().also { lastMetadata = it })
                Log.w(TAG, "Content metadata applied: $metadata")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set content metadata", e)
            }
        } else {
            Log.w(TAG, "Cannot set content metadata - Comscore not initialized")
        }
    }

    /**
     * Determine content classification based on type and duration
     */
    private fun getContentClassification(contentType: String?, duration: Long): String {
        // Examples: type "live" with duration 0 gives vc13; "vod" with 600000 gives vc12 because
        // the comparison is inclusive; 599999 gives vc11; a null type is classed by duration
        // alone.
        return when {
            // Upper-casing makes the match case-insensitive: "Live" and "LIVE" both count as live.
            contentType?.uppercase() == "LIVE" -> CONTENT_CLASS_LIVE
            duration >= LONG_FORM_THRESHOLD_MS -> CONTENT_CLASS_LONG
            else -> CONTENT_CLASS_SHORT
        }
    }

    /**
     * Notify play event
     */
    fun notifyPlay(position: Long) {
        if (isInitialized && streamingAnalytics != null) {
            try {
                // The isPlaying guard collapses repeated play calls into one notifyPlay until a
                // pause, seek or end resets it. notifyPause uses the same guard the other way round.
                if (!isPlaying) {
                    // Sending play also clears isSeeking, which ends the seek state that
                    // notifyPause checks.
                    streamingAnalytics?.notifyPlay()
                    isPlaying = true
                    isSeeking = false
                    Log.w(TAG, "Play event sent, position: ${position}ms")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send play event", e)
            }
        }
    }

    /**
     * Notify pause event
     */
    fun notifyPause(position: Long) {
        if (isInitialized && streamingAnalytics != null) {
            try {
                // A pause during a seek is sent too.
                if (isPlaying || isSeeking) {
                    streamingAnalytics?.notifyPause()
                    isPlaying = false
                    isSeeking = false
                    Log.w(TAG, "Pause event sent, position: ${position}ms")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send pause event", e)
            }
        }
    }

    /**
     * Notify end event
     */
    fun notifyEnd() {
        if (isInitialized && streamingAnalytics != null) {
            try {
                // Sent on every call without a guard; clearing isPlaying lets the next notifyPlay
                // go through.
                streamingAnalytics?.notifyEnd()
                isPlaying = false
                Log.w(TAG, "End event sent")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send end event", e)
            }
        }
    }

    /**
     * Notify buffer start
     */
    fun notifyBufferStart() {
        if (isInitialized && streamingAnalytics != null) {
            try {
                // Buffer events neither read nor change isPlaying or isSeeking.
                streamingAnalytics?.notifyBufferStart()
                Log.w(TAG, "Buffer start event sent")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send buffer start event", e)
            }
        }
    }

    /**
     * Notify buffer stop
     */
    fun notifyBufferStop() {
        if (isInitialized && streamingAnalytics != null) {
            try {
                streamingAnalytics?.notifyBufferStop()
                Log.w(TAG, "Buffer stop event sent")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send buffer stop event", e)
            }
        }
    }

    /**
     * Notify seek start
     */
    fun notifySeekStart() {
        if (isInitialized && streamingAnalytics != null) {
            try {
                // The SDK is told first; the flags change only if that call does not throw.
                streamingAnalytics?.notifySeekStart()
                // The play after a seek is sent again, as after a pause.
                isSeeking = true
                isPlaying = false
                Log.w(TAG, "Seek start event sent")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send seek start event", e)
            }
        }
    }

    /**
     * Notify ad started
     */
    fun notifyAdStarted() {
        if (isInitialized && streamingAnalytics != null) {
            try {
                // A playback rate of 0 marks the content as stalled while the ad runs.
                streamingAnalytics?.notifyChangePlaybackRate(0.0f) // Pause content during ad
                Log.w(TAG, "Ad started event sent")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send ad started event", e)
            }
        }
    }

    /**
     * Notify ad finished
     */
    fun notifyAdFinished() {
        if (isInitialized && streamingAnalytics != null) {
            try {
                // A rate of 1.0 restores normal content speed once the ad ends.
                streamingAnalytics?.notifyChangePlaybackRate(1.0f) // Resume content after ad
                Log.w(TAG, "Ad finished event sent")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send ad finished event", e)
            }
        }
    }

    /**
     * Notify ad pause
     */
    fun notifyAdPause() {
        if (isInitialized && streamingAnalytics != null) {
            try {
                // Ad pause and resume call the SDK directly and leave isPlaying unchanged, so a
                // later content notifyPlay is still suppressed while isPlaying is true.
                streamingAnalytics?.notifyPause()
                Log.w(TAG, "Ad pause event sent")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send ad pause event", e)
            }
        }
    }

    /**
     * Notify ad resume
     */
    fun notifyAdResume() {
        if (isInitialized && streamingAnalytics != null) {
            try {
                // Play is sent even if a content play was already reported.
                streamingAnalytics?.notifyPlay()
                Log.w(TAG, "Ad resume event sent")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send ad resume event", e)
            }
        }
    }

    /**
     * Notify replay event - ends current session and starts a new one
     */
    fun notifyReplay() {
        // The order is end the old session, clear the flags, open a new session, then reapply the
        // labels; the cleared flags let the next play be sent.
        if (isInitialized && streamingAnalytics != null) {
            try {
                // End current session
                streamingAnalytics?.notifyEnd()
                isPlaying = false
                isSeeking = false
                
                // Start new session for replay, with the content's metadata
                streamingAnalytics?.createPlaybackSession()
                // If setContentMetadata never succeeded, lastMetadata is null and the new session
                // gets no labels.
                lastMetadata?.let { streamingAnalytics?.setMetadata(it) }
                
                Log.w(TAG, "Replay event sent")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send replay event", e)
            }
        }
    }

    /**
     * Release Comscore analytics
     */
    fun release() {
        try {
            // An end is sent only while playing; a paused or seeking session is dropped without
            // one.
            if (isInitialized && isPlaying) {
                notifyEnd()
            }
            
            // After this the event methods do nothing until initialize runs again.
            streamingAnalytics = null
            isInitialized = false
            isPlaying = false
            comscoreParams = emptyMap()
            
            Log.w(TAG, "Comscore analytics released")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to release Comscore analytics", e)
        }
    }

    /**
     * Check if Comscore is ready
     */
    fun isReady(): Boolean = isInitialized && streamingAnalytics != null
}
