package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.Util
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.media3.ui.PlayerView
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

class MediastreamPlayerConfig() {
    var customPlayerView: PlayerView? = null
    var onFullscreenOnClick: Consumer<MediastreamPlayer?>? = null
    var onFullscreenOffClick: Consumer<MediastreamPlayer?>? = null
    var showFullScreenButton: Boolean = true
    var protocol: String = "https"
    var appHandlesWindowInsets: Boolean = true
    var applyEdgeSafeMargins: Boolean = true
    var showBrightnessBar: Boolean = true
    var language: Language = Language.ENGLISH
    var maxAllowedReelsTags: Int? = 10
    var dvr: Boolean = false
    var windowDvr: Int = 0
    var dvrStart: String? = null
    var dvrEnd: String? = null
    var accessToken: String? = null
    var src: String? = null
    var referer: String? = null
    var environment: Environment = Environment.PRODUCTION
    internal var androidAutoEndpointEnvironment: OTTApps = OTTApps.PRODUCTION
    internal var androidAutoPlaybackEnvironment: Environment = Environment.PRODUCTION
    internal var androidAutoPlayerType: PlayerType = PlayerType.AUDIO
    var videoFormat: AudioVideoFormat = AudioVideoFormat.DEFAULT
    var playerType: PlayerType = PlayerType.DEFAULT
    var type: VideoTypes = VideoTypes.VOD
    var id: String? = null
    var playerId: String? = null
    var showDismissButton: Boolean = false
    var initPlayerOnFullScreenMode: Boolean = false
    var appName: String? = null
    var konodracChannel: String? = null
    var appVersion: String? = null
    var customerID: String? = null
    var analyticsCustom: String? = null

    /**
     * Extra params sent to the Youbora analytics
     */
    var youboraExtraParams: Array<String?> = arrayOfNulls(20)

    /**
     * Unique identifier for the user account in the custom anlytics
     */
    var accountID: String? = null

    /**
     * user profile ID you want to add in the player
     */
    var profileID: String? = null

    /**
     * Distributor ID from the app that distributor live content
     */
    var distributorId: String? = null

    /**
     * Flag to set if te player is in debug mode, to show extra information like stacktrace errors
     */
    var isDebug: Boolean = false

    /**
     * Flag to track event of the player in the analytics
     */
    var trackEnable: Boolean = true

    /**
     * Flag to set if enable or not the cast option in the player
     */
    var castAvailable: Boolean = false

    /**
     * Profile to init the player, this is SD, HD, FullHD or whatever set in the provider.
     * please check you provider to get the profile that need to be set in this property
     */
    var maxProfile: String? = null

    /**
     * Flag to set if the player is VOD for episode of a season, for now this feature
     * set the nextEpisode and prevEpisode button to the player
     */
    var loadNextAutomatically: Boolean = false

    /**
     * ID of the next episode in case the player is VOD (loadNextAutomatically == true)
     */
    var nextEpisodeId: String? = null

    /**
     * Time before the end of the current episode to get the next episode (in case you need to)
     */
    var nextEpisodeTime: Int? = null

    /**
     * Flag to set if start the player, by default is true.
     * this also set autoplay prop for IMA
     */
    var autoplay: Boolean = true

    /**
     * the timestamp to set when the player start, if you start the video from the 5 sec,
     * set 5 in this property, by default is -1 (not using history)
     */
    var startAt: Int = -1

    /// Indicates whether to load the next/previous items in the video list automatically
    var nextPrevAutomatically = false

    /// Indicates whether use adaptative mode or not
    var denyAdaptativeMode = false

    /// Property to indicate whether the player should next button in the notification player
    var notificationHasNext: Boolean = true

    /// Property to indicate whether the player should previous button in the notification player
    var notificationHasPrevious: Boolean = true

    /// Property to indicate the icon image/url of the mediastream player
    var notificationIconUrl: Int = androidx.media3.ui.R.drawable.exo_notification_small_icon

    /// Property to indicate the default image of the mediastream player
    var notificationImageUrl: String = Util.platformUrl("https://static.videohost.example/img/b3/default-audio.jpg")

    /// Property to custom background of the mediastream player
    var customBackgroundForAudioPlayer: String? = null

    /// Property to custom background color of the mediastream player
    var notificationColor: Int = -1

    /// Property to indicate the song name notification
    var notificationSongName: String = ""

    /// Property to indicate the song description notification
    var notificationDescription: String = ""

    /// Property to indicate the channel name/album name notification
    var notificationAlbumName: String = ""

    /// Property to indicate the flag to complete the metadata notification in audio content or not
    var fillAutomaticallyAudioNotification: Boolean = true

    /*
     * =======================
     ADS section
     * =======================
     */
    var muteAds: FlagStatus = FlagStatus.NONE

    /*
     * =======================
     CLICK ON SCREEN section
     * =======================
     */
    var pauseOnScreenClick: FlagStatus = FlagStatus.DISABLE

    /*
     * =======================
     PIP section
     * =======================
     */
    var pip: FlagStatus = FlagStatus.NONE
    var pipExpandToFullscreenFirst: Boolean = false
    var pipReplaceActivityContentWithPlayer: Boolean = false

    /*
     * =======================
     Subtitles section
     * =======================
     */
    var showSubtitles: FlagStatus = FlagStatus.NONE

    /*
     * =======================
     WIDGETS section
     * =======================
     */
    var speedInControlBar: FlagStatus = FlagStatus.NONE
    var showTitle: FlagStatus = FlagStatus.ENABLE
    var volume: Float? = null
    var baseColor: Int = -1
    var adaptResizeModeToOrientation: Boolean = true

    /*
     * =======================
     INTERNALS section
     * =======================
     */
    var showControls: Boolean = true
    var needReload: Boolean = false
    var subtitles: Boolean = false
    var playlistVideoFormat: AudioVideoFormat? = null
    var loop: Boolean = false
    var adURL: String? = null
    var drmData: DrmData? = null

    /**
     * Publisher provided ID (PPID) sent in the ad requests.
     * When not set, the ppid custom attribute or the customerID are used instead.
     */
    var googleImaPpid: String? = null

    /**
     * Unify a field to add custom atributtes to the ad request, this atributtes are used
     * by the platform to get the right ad in the technology like IMA or DAI
     */
    var adCustomAtributtes: ArrayList<AdCustomAtributte>? = ArrayList()

    /// Ad tag parameters sent in the DAI stream requests
    var adTagParametersForDAI: MutableMap<Util.AdTagParameter, String> = mutableMapOf()

    /*
     * =======================
     ADAPTIVE section
     * =======================
     */

    /// This config is set by default in true in the player, if you no need that, set to false
    var isMaxResolutionBasedOnScreenSize: Boolean = true

    /// Force adaptive high Resolution or forced max Bitrate in player based on device.
    var isForceHighestSupportedBitrateEnabled: Boolean = true


    var automaticallyReconect: Boolean = true

    var tryToGetMetadataFromLiveWhenAudio: Boolean = true

    var tryToReconnectOnPlaybackError: Boolean = false

    var showPlaybackErrorsOnScreen: Boolean = false

    /**
     * When true, enables pinch-to-zoom on the player.
     */
    var enablePlayerZoom: Boolean = false

    /**
     * When true, resetPlayerView hides the controller (for transitions like start loading).
     * When false, resetPlayerView keeps controls visible (for generic layout transitions).
     */
    var initialHideController: Boolean = true

    /// Ad preload timeout in milliseconds. Null keeps the default behaviour.
    var adPreloadTimeoutMs: Long? = null

    /// VAST ad load timeout in milliseconds. Max time to fetch VAST XML for pre-roll ads.
    /// Null keeps the IMA default.
    var vastLoadTimeoutMs: Int? = null

    /// Controls how the back press is handled while the player is in fullscreen mode.
    var forceBackPressedWhenFullScreen: Boolean = false

    // ===================== Device IDs =====================
    // GAID / AAID / afai (Fire TV), cached by fetchDeviceIdsAsync and reused when
    // building `adQueryString`.
    var cachedRdid: String? = null

    var cachedIsLat: String? = null

    @Volatile
    private var deviceIdsLatch: CountDownLatch? = null

    /**
     * Starts fetching device IDs to be reused in the `adQueryString`.
     */
    fun fetchDeviceIdsAsync(context: Context) {
        // The unsynchronized check only skips work once an ID is cached. A fetch that ends with a
        // null ID (for example limit ad tracking or an empty ID) leaves cachedRdid null, so later
        // calls still reach the latch check below.
        if (cachedRdid != null) return // Already cached, no need to fetch
        synchronized(this) {
            // Only one fetch thread is ever started per config. The latch is never cleared, so
            // after a failed or null-ID fetch this returns early and no retry happens on this
            // instance.
            if (deviceIdsLatch != null) return // Already fetching, don't start another one
            deviceIdsLatch = CountDownLatch(1)
        }
        val appContext = context.applicationContext // Use application context to avoid memory leaks
        // This reads the field after the synchronized block. A second caller returns inside the
        // block before reaching it, so this reads the latch this call created.
        val latch = deviceIdsLatch!!
        // The advertising ID lookups block and may do IPC, so they run off the calling thread. The
        // caller then waits through waitForDeviceIdsCache instead.
        Thread {
            try {
                var idFromProvider = false
                // On Amazon devices the Fire OS ContentProvider is tried first. GAID is tried only
                // when it yields no usable columns.
                if (isAmazonBuild()) {
                    idFromProvider = tryFetchAmazonAdvertisingId(appContext)
                }
                if (!idFromProvider) {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                    // An empty ID is stored as null so it never reaches the ad query as "rdid=".
                    // cachedIsLat is still set, but getAdQueryString needs both values to add
                    // device params.
                    cachedRdid = adInfo.id?.takeIf { it.isNotEmpty() }
                    cachedIsLat = if (adInfo.isLimitAdTrackingEnabled) "1" else "0"
                    Log.w("MP-Debug", "getAdQueryString: cached device ids -> rdid=$cachedRdid, idtype=aaid (GAID), is_lat=$cachedIsLat")
                }
            } catch (e: Exception) {
                // An exception here can come from either provider path. On Amazon builds it is
                // logged as a warning because GAID failing is expected there.
                if (isAmazonBuild()) {
                    Log.w("MP-Debug", "getAdQueryString: GAID not available on Amazon/Fire OS (expected without Play services). If AAID ContentProvider also failed, rdid may be missing. Cause: ${e.message}")
                } else {
                    Log.e("MP-Debug", "getAdQueryString: failed to get GAID", e)
                }
            } finally {
                // The countdown is in finally so waiters are always released, whether the fetch
                // succeeded, returned null or threw. Without it, waitForDeviceIdsCache would block
                // for the full timeout.
                latch.countDown()
            }
        }.start()
    }

    /**
     * Either MANUFACTURER or BRAND equal to "Amazon" counts, ignoring case, so "amazon" also
     * matches.
     */
    private fun isAmazonBuild(): Boolean = Build.MANUFACTURER.equals("Amazon", ignoreCase = true) ||
        Build.BRAND.equals("Amazon", ignoreCase = true)

    /**
     * Reads Amazon Advertising ID from the system ContentProvider (Fire OS).
     */
    private fun tryFetchAmazonAdvertisingId(context: Context): Boolean {
        val uri = Uri.parse("content://com.amazon.device.ads.amazonid/ad_id")
        return try {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    // Several candidate column names are probed and the first present one wins.
                    // getColumnIndex returns -1 for an absent column, and that is mapped to -1
                    // here too.
                    val adIdIndex = listOf("advertising_id", "ad_id", "advertisingId")
                        .mapNotNull { col -> it.getColumnIndex(col).takeIf { idx -> idx >= 0 } }
                        .firstOrNull() ?: -1
                    val limitAdTrackingIndex = listOf("limit_ad_tracking", "is_limit_ad_tracking", "limitAdTracking")
                        .mapNotNull { col -> it.getColumnIndex(col).takeIf { idx -> idx >= 0 } }
                        .firstOrNull() ?: -1
                    // Finding either column counts as success, even if the ID itself is missing.
                    // In that case cachedRdid stays null and GAID is not tried.
                    if (adIdIndex >= 0 || limitAdTrackingIndex >= 0) {
                        cachedRdid = if (adIdIndex >= 0) it.getString(adIdIndex)?.takeIf { id -> id.isNotEmpty() } else null
                        // A missing column or an unreadable value defaults to "0" (not limited).
                        // Only an int equal to 1 gives "1".
                        cachedIsLat = if (limitAdTrackingIndex >= 0) {
                            try {
                                if (it.getInt(limitAdTrackingIndex) == 1) "1" else "0"
                            } catch (e: Exception) {
                                "0"
                            }
                        } else {
                            "0"
                        }
                        Log.w("MP-Debug", "getAdQueryString: cached device ids -> rdid=$cachedRdid, idtype=afai (Amazon AAID), is_lat=$cachedIsLat")
                        // This return leaves the function from inside cursor.use, so the cursor is
                        // still closed.
                        return true
                    }
                }
            }
            // This is reached when the cursor is null, has no rows, or has neither column. The
            // caller then falls back to GAID.
            return false
        } catch (e: Exception) {
            Log.w("MP-Debug", "Amazon AAID ContentProvider: ${e.message}")
            return false
        }
    }

    /**
     * Waits for the asynchronous request [fetchDeviceIdsAsync] to finish, with a maximum time of [timeoutMs].
     * Returns true if cache is available after waiting, false if it times out.
     */
    fun waitForDeviceIdsCache(timeoutMs: Long = 3000): Boolean {
        // This returns at once if an ID is cached. If no fetch was ever started it returns false
        // without waiting.
        if (cachedRdid != null) return true
        val latch = deviceIdsLatch ?: return false
        // The await result is ignored. Success is judged only by whether an ID ended up cached, so
        // a fetch that finished with a null ID also returns false.
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        return cachedRdid != null
    }

    /**
     * Builds device-related query parameters using only already-cached AAID / afai data
     * (populated via [fetchDeviceIdsAsync]). Does not call any advertising-ID API when
     * building the query string.
     */
    fun getAdQueryString(platform: String, baseUrl: String?): String? {
        // A null baseUrl returns null. Any non-null baseUrl always gets at least
        // "mobile=true&platformType=...", so the final null return is never reached from here.
        if (baseUrl == null) return null
        val params = mutableListOf<String>()

        var isUrlPrepared: Boolean
        params.add("mobile=true")
        params.add("platformType=${platform}")

        // This works on a copy so the added ppid, rdid, idtype and is_lat entries never leak into
        // adCustomAtributtes between calls.
        var customAttributesToAdd = this.adCustomAtributtes?.toMutableList() ?: mutableListOf()

        // Only set ppid automatically if it's not already in the baseUrl and ppid wasn't explicitly set as custom attribute
        var isPpidInUrl = baseUrl.contains("ppid=") || baseUrl.contains("ppid%3D")
        // The ppid is checked in both raw and URL-encoded form ("ppid%3D") so a ppid already
        // inside an encoded parameter is not added twice.
        if (!isPpidInUrl) {
            val explicitPpid = customAttributesToAdd.find { it.key.equals("ppid", ignoreCase = true) }
            if (explicitPpid == null) {
                // Precedence is googleImaPpid, then a case-sensitive "ppid" attribute, then
                // customerID. The attribute step cannot match here because a case-insensitive ppid
                // attribute was already ruled out above.
                val ppid = this.googleImaPpid ?: this.getPPIDFromAdTagParameters() ?: this.customerID
                if (!ppid.isNullOrEmpty()) {
                    customAttributesToAdd.add(AdCustomAtributte("ppid", ppid))
                }
            }
        }

        val isRdidInUrl = baseUrl.contains("rdid=") || baseUrl.contains("rdid%3D")
        val isIdtypeInUrl = baseUrl.contains("idtype=") || baseUrl.contains("idtype%3D")
        val isLatInUrl = baseUrl.contains("is_lat=") || baseUrl.contains("is_lat%3D")

        // Only "firetv" maps to "afai"; every other platform string, including unknown ones, gives
        // "aaid".
        val idtype = when (platform.lowercase()) {
            "firetv" -> "afai"
            "android" -> "aaid"
            "androidtv" -> "aaid"
            else -> "aaid"
        }

        val resolvedRdid = cachedRdid
        val resolvedIsLat = cachedIsLat
        // Device params are added only when both values are cached. A fetch that stored is_lat but
        // no ID adds none of the three.
        if (resolvedRdid != null && resolvedIsLat != null) {
            // Each device param is skipped if it is already in the URL or was set explicitly as a
            // custom attribute (ignoring case), so caller values win.
            if (!isRdidInUrl && customAttributesToAdd.none { it.key.equals("rdid", ignoreCase = true) }) {
                customAttributesToAdd.add(AdCustomAtributte("rdid", resolvedRdid))
            }
            if (!isIdtypeInUrl && customAttributesToAdd.none { it.key.equals("idtype", ignoreCase = true) }) {
                customAttributesToAdd.add(AdCustomAtributte("idtype", idtype))
            }
            if (!isLatInUrl && customAttributesToAdd.none { it.key.equals("is_lat", ignoreCase = true) }) {
                customAttributesToAdd.add(AdCustomAtributte("is_lat", resolvedIsLat))
            }
        }

        for (adCustomAtributte in customAttributesToAdd) {
            val key = adCustomAtributte.key
            val value = adCustomAtributte.value
            // Attributes with an empty key or value are dropped silently.
            if (key.isNotEmpty() && value.isNotEmpty()) {
                var finalValue = value
                // cust_params is decoded and then encoded again so that both raw and pre-encoded
                // input end up encoded once. For example "a%3Db" and "a=b" both become "a%3Db".
                // Other values are encoded once.
                if (key.equals("cust_params", ignoreCase = true)) {
                    try {
                        finalValue = URLDecoder.decode(value, "UTF-8")
                        finalValue = URLEncoder.encode(finalValue, "UTF-8")
                    } catch (e: Exception) {
                        finalValue = value
                    }
                } else {
                    finalValue = URLEncoder.encode(value, "UTF-8")
                }
                params.add("custom.${key}=${finalValue}")
            }
        }
        val paramString = params.joinToString("&")
        if (paramString.isNotEmpty()) {
            isUrlPrepared = baseUrl.contains("?")

            // For example, a baseUrl without "?" gets a "?" prefix. "x?a=1" gets "&", and "x?" or
            // "x?a=1&" gets no prefix.
            var prefix = if (!isUrlPrepared) "?" else {
                val lastChar = baseUrl.lastOrNull()
                if (lastChar == '?' || lastChar == '&') "" else "&"
            }
            // Only the suffix is returned; the caller appends it to baseUrl.
            var result = "$prefix$paramString"
            Log.w("MP-Debug", "getAdQueryString: platform=$platform, baseUrl=$baseUrl, result=$result")
            return result
        }
        return null
    }

    /**
     * Extracts the PPID from adCustomAtributtes if it exists there.
     * Returns the PPID value or null if not found.
     */
    fun getPPIDFromAdTagParameters(): String? {
        // Unlike getAdQueryString's check, this match is case-sensitive: a "PPID" key is not found
        // here.
        return this.adCustomAtributtes?.find { it.key == "ppid" }?.value
    }

    /**
     * Ensures adTagParametersForDAI contains the parameters needed for DAI requests.
     *
     * This method only adds fields that are missing, preserving any values
     * that developers have explicitly set.
     *
     * Logic:
     * - If PPID is not in adTagParametersForDAI, add it from googleImaPpid, the ppid custom attribute or customerID.
     * - If IDTYPE/RDID/IS_LAT are not in adTagParametersForDAI, add them (using the cached values).
     *
     * Can be called multiple times safely (idempotent).
     */
    fun ensureDAITagParamsFallback(platform: String) {
        // Check if PPID is missing from adTagParametersForDAI
        val hasPPID = this.adTagParametersForDAI.containsKey(Util.AdTagParameter.PPID)

        // An existing PPID entry, even an empty one, is never overwritten. Repeated calls
        // therefore keep the first value that was set.
        if (!hasPPID) {
            // PPID not in adTagParametersForDAI, check other sources
            val ppidValue: String? = this.googleImaPpid
                ?: this.getPPIDFromAdTagParameters()
                ?: this.customerID

            if (ppidValue != null && !ppidValue.isEmpty()) {
                this.adTagParametersForDAI[Util.AdTagParameter.PPID] = ppidValue
            }
        }

        val idtype = when (platform.lowercase()) {
            "firetv" -> "afai"
            "android" -> "aaid"
            "androidtv" -> "aaid"
            else -> "aaid"
        }

        // IDTYPE is added even when no device ID is cached, unlike getAdQueryString, which needs
        // both rdid and is_lat.
        if (!this.adTagParametersForDAI.containsKey(Util.AdTagParameter.IDTYPE)) {
            this.adTagParametersForDAI[Util.AdTagParameter.IDTYPE] = idtype
        }
        var cachedRdid = this.cachedRdid
        // RDID and IS_LAT are added independently whenever each is cached. A second call after the
        // fetch finishes fills in values that were missing on the first call.
        if (cachedRdid != null && !this.adTagParametersForDAI.containsKey(Util.AdTagParameter.RDID)) {
            this.adTagParametersForDAI[Util.AdTagParameter.RDID] = cachedRdid
        }
        var cachedIsLat = this.cachedIsLat
        if (cachedIsLat != null && !this.adTagParametersForDAI.containsKey(Util.AdTagParameter.IS_LAT)) {
            this.adTagParametersForDAI[Util.AdTagParameter.IS_LAT] = cachedIsLat
        }
    }

    /**
     * Merges new config with previous config, keeping persistent settings that must not reset.
     *
     * Taken from previous: showDismissButton, isDebug, showFullScreenButton, appHandlesWindowInsets,
     * applyEdgeSafeMargins, showBrightnessBar, forceBackPressedWhenFullScreen, trackEnable,
     * adaptResizeModeToOrientation, cached device ids
     *
     * Taken from previous only when unset in the new config: volume, customBackgroundForAudioPlayer,
     * customPlayerView, baseColor
     *
     * Taken from the new config: language, dvr, dvrStart, dvrEnd, startAt, autoplay, showControls
     */
    fun mergePersistentFrom(previous: MediastreamPlayerConfig?): MediastreamPlayerConfig {
        if (previous == null) {
            // With no previous config, this is a plain copy of the new one with nothing carried
            // over.
            return this.copy()
        }
        // merged starts from this config, so any field not reassigned below keeps the new config's
        // value.
        val merged = this.copy()

        // Persistent settings
        merged.volume = if (this.volume != null) this.volume else previous.volume
        merged.showDismissButton = previous.showDismissButton
        merged.isDebug = previous.isDebug

        // This assignment is overridden further down by this.showControls, so showControls always
        // comes from the new config.
        merged.showControls = previous.showControls
        merged.showFullScreenButton = previous.showFullScreenButton
        merged.appHandlesWindowInsets = previous.appHandlesWindowInsets
        merged.applyEdgeSafeMargins = previous.applyEdgeSafeMargins
        merged.showBrightnessBar = previous.showBrightnessBar
        merged.customBackgroundForAudioPlayer = if (this.customBackgroundForAudioPlayer != null) 
            this.customBackgroundForAudioPlayer else previous.customBackgroundForAudioPlayer
        merged.language = this.language
        merged.forceBackPressedWhenFullScreen = previous.forceBackPressedWhenFullScreen
        merged.trackEnable = previous.trackEnable
        merged.customPlayerView = if (this.customPlayerView != null) this.customPlayerView else previous.customPlayerView
        // -1 is the "unset" sentinel for baseColor, so an explicit -1 in the new config cannot
        // override a previous color.
        merged.baseColor = if (this.baseColor != -1) this.baseColor else previous.baseColor
        merged.adaptResizeModeToOrientation = previous.adaptResizeModeToOrientation

        // Preserve dynamic fields that come from new config
        merged.dvr = this.dvr
        merged.dvrStart = this.dvrStart
        merged.dvrEnd = this.dvrEnd
        merged.startAt = this.startAt

        merged.autoplay = this.autoplay

        merged.showControls = this.showControls

        // Keep the device id caches from the previous config
        merged.cachedRdid = previous.cachedRdid
        merged.cachedIsLat = previous.cachedIsLat

        Log.w("MediastreamPlayerConfig", "mergePersistentFrom — merged: type=${merged.type}, dvr=${merged.dvr}, dvrStart=${merged.dvrStart}, dvrEnd=${merged.dvrEnd}, startAt=${merged.startAt}, showControls=${merged.showControls}, autoplay=${merged.autoplay}, volume=${merged.volume}, language=${merged.language}")
        return merged
    }

    /**
     * Add a custom attribute to the ad request. Example: playerParams.addAdCustomAttribute("key", "value")
     */
    fun addAdCustomAttribute(key: String, value: String) {
        adCustomAtributtes?.add(AdCustomAtributte(key, value))
    }

    /**
     * Returns a new config with the values of this one copied in.
     */
    fun copy(): MediastreamPlayerConfig {
        val config = MediastreamPlayerConfig()
        config.id = id
        config.type = type
        config.environment = environment
        config.videoFormat = videoFormat
        config.playerType = playerType
        config.dvr = dvr
        config.windowDvr = windowDvr
        config.dvrStart = dvrStart
        config.dvrEnd = dvrEnd
        config.src = src
        config.referer = referer
        config.accessToken = accessToken
        config.showControls = showControls
        config.autoplay = autoplay
        config.loop = loop
        config.startAt = startAt
        config.loadNextAutomatically = loadNextAutomatically
        config.nextPrevAutomatically = nextPrevAutomatically
        config.nextEpisodeId = nextEpisodeId
        config.nextEpisodeTime = nextEpisodeTime
        config.appName = appName
        config.appVersion = appVersion
        config.distributorId = distributorId
        config.customerID = customerID
        config.profileID = profileID
        config.isDebug = isDebug
        config.trackEnable = trackEnable
        config.adURL = adURL
        // Collections and arrays are shared by reference, not duplicated. Mutating
        // adCustomAtributtes, adTagParametersForDAI or youboraExtraParams on the copy also changes
        // the original, so ensureDAITagParamsFallback on one affects both.
        config.adCustomAtributtes = adCustomAtributtes
        config.muteAds = muteAds
        config.customPlayerView = customPlayerView
        config.showDismissButton = showDismissButton
        config.initPlayerOnFullScreenMode = initPlayerOnFullScreenMode
        config.showFullScreenButton = showFullScreenButton
        config.appHandlesWindowInsets = appHandlesWindowInsets
        config.showBrightnessBar = showBrightnessBar
        // needReload and the device latch are not in this list, so they reset to defaults on copy.
        config.applyEdgeSafeMargins = applyEdgeSafeMargins
        config.konodracChannel = konodracChannel
        config.androidAutoEndpointEnvironment = androidAutoEndpointEnvironment
        config.androidAutoPlaybackEnvironment = androidAutoPlaybackEnvironment
        config.androidAutoPlayerType = androidAutoPlayerType
        config.onFullscreenOnClick = onFullscreenOnClick
        config.onFullscreenOffClick = onFullscreenOffClick
        config.maxAllowedReelsTags = maxAllowedReelsTags
        config.showTitle = showTitle
        config.baseColor = baseColor
        config.adaptResizeModeToOrientation = adaptResizeModeToOrientation
        config.subtitles = subtitles
        config.showSubtitles = showSubtitles
        config.castAvailable = castAvailable
        config.pip = pip
        config.pipExpandToFullscreenFirst = pipExpandToFullscreenFirst
        config.pipReplaceActivityContentWithPlayer = pipReplaceActivityContentWithPlayer
        config.pauseOnScreenClick = pauseOnScreenClick
        config.speedInControlBar = speedInControlBar
        config.maxProfile = maxProfile
        config.playlistVideoFormat = playlistVideoFormat
        config.isMaxResolutionBasedOnScreenSize = isMaxResolutionBasedOnScreenSize
        config.isForceHighestSupportedBitrateEnabled = isForceHighestSupportedBitrateEnabled
        config.denyAdaptativeMode = denyAdaptativeMode
        config.notificationHasNext = notificationHasNext
        config.notificationHasPrevious = notificationHasPrevious
        config.notificationIconUrl = notificationIconUrl
        config.notificationImageUrl = notificationImageUrl
        config.customBackgroundForAudioPlayer = customBackgroundForAudioPlayer
        config.notificationColor = notificationColor
        config.notificationSongName = notificationSongName
        config.notificationDescription = notificationDescription
        config.notificationAlbumName = notificationAlbumName
        config.fillAutomaticallyAudioNotification = fillAutomaticallyAudioNotification
        config.volume = volume
        config.protocol = protocol
        config.language = language
        config.playerId = playerId
        config.drmData = drmData
        config.accountID = accountID
        config.analyticsCustom = analyticsCustom
        config.youboraExtraParams = youboraExtraParams
        config.googleImaPpid = googleImaPpid
        config.adTagParametersForDAI = adTagParametersForDAI
        config.automaticallyReconect = automaticallyReconect
        config.tryToGetMetadataFromLiveWhenAudio = tryToGetMetadataFromLiveWhenAudio
        config.tryToReconnectOnPlaybackError = tryToReconnectOnPlaybackError
        config.showPlaybackErrorsOnScreen = showPlaybackErrorsOnScreen
        config.enablePlayerZoom = enablePlayerZoom
        config.initialHideController = initialHideController
        config.adPreloadTimeoutMs = adPreloadTimeoutMs
        config.vastLoadTimeoutMs = vastLoadTimeoutMs
        config.forceBackPressedWhenFullScreen = forceBackPressedWhenFullScreen
        config.cachedRdid = cachedRdid
        config.cachedIsLat = cachedIsLat
        return config
    }

    /**
     * Returns a formatted multi-line string with useful debug info about this config,
     * ideal for logging from any external module to diagnose player state/endpoint issues.
     */
    fun toDebugString(): String {
        val sb = StringBuilder()
        sb.appendLine("=== MediastreamPlayerConfig ===")
        sb.appendLine("id=$id | accountID=$accountID | type=$type | playerType=$playerType")
        sb.appendLine("environment=$environment | videoFormat=$videoFormat | protocol=$protocol")
        // Long URLs are cut to 80 characters with "..." so the log stays readable.
        sb.appendLine("src=${src?.take(80)}${if ((src?.length ?: 0) > 80) "..." else ""}")
        sb.appendLine("dvr=$dvr | windowDvr=$windowDvr | dvrStart=$dvrStart | dvrEnd=$dvrEnd")
        sb.appendLine("startAt=$startAt | needReload=$needReload")
        sb.appendLine("showControls=$showControls | autoplay=$autoplay | loop=$loop")
        sb.appendLine("loadNextAutomatically=$loadNextAutomatically | nextEpisodeId=$nextEpisodeId | nextEpisodeTime=$nextEpisodeTime")
        sb.appendLine("nextPrevAutomatically=$nextPrevAutomatically")
        sb.appendLine("appName=$appName | appVersion=$appVersion | customerID=$customerID | distributorId=$distributorId")
        sb.appendLine("profileID=$profileID | playerId=$playerId | maxProfile=$maxProfile | referer=$referer")
        // Only whether a token is present is logged, never its value.
        sb.appendLine("accessToken=${if (accessToken != null) "***" else null}")
        sb.appendLine("isDebug=$isDebug | trackEnable=$trackEnable")
        sb.appendLine("adURL=${adURL?.take(60)}${if ((adURL?.length ?: 0) > 60) "..." else ""}")
        sb.appendLine("muteAds=$muteAds | pauseOnScreenClick=$pauseOnScreenClick | pip=$pip")
        sb.appendLine("showSubtitles=$showSubtitles | speedInControlBar=$speedInControlBar | showTitle=$showTitle")
        sb.appendLine("customPlayerView=${customPlayerView != null} | showDismissButton=$showDismissButton")
        sb.appendLine("initPlayerOnFullScreenMode=$initPlayerOnFullScreenMode | showFullScreenButton=$showFullScreenButton")
        sb.appendLine("appHandlesWindowInsets=$appHandlesWindowInsets | applyEdgeSafeMargins=$applyEdgeSafeMargins")
        sb.appendLine("showBrightnessBar=$showBrightnessBar | adaptResizeModeToOrientation=$adaptResizeModeToOrientation")
        sb.appendLine("customBackgroundForAudioPlayer=${customBackgroundForAudioPlayer?.let { if (it.length > 60) it.take(60) + "..." else it }}")
        sb.appendLine("notificationImageUrl=$notificationImageUrl | notificationSongName=$notificationSongName")
        sb.appendLine("notificationDescription=$notificationDescription | notificationColor=$notificationColor")
        sb.appendLine("volume=$volume | baseColor=$baseColor | language=$language")
        sb.appendLine("denyAdaptativeMode=$denyAdaptativeMode | isMaxResolutionBasedOnScreenSize=$isMaxResolutionBasedOnScreenSize")
        sb.appendLine("isForceHighestSupportedBitrateEnabled=$isForceHighestSupportedBitrateEnabled")
        sb.appendLine("automaticallyReconect=$automaticallyReconect | tryToReconnectOnPlaybackError=$tryToReconnectOnPlaybackError")
        sb.appendLine("tryToGetMetadataFromLiveWhenAudio=$tryToGetMetadataFromLiveWhenAudio | fillAutomaticallyAudioNotification=$fillAutomaticallyAudioNotification")
        sb.appendLine("showPlaybackErrorsOnScreen=$showPlaybackErrorsOnScreen | enablePlayerZoom=$enablePlayerZoom")
        sb.appendLine("initialHideController=$initialHideController | adPreloadTimeoutMs=$adPreloadTimeoutMs | vastLoadTimeoutMs=$vastLoadTimeoutMs")
        sb.appendLine("forceBackPressedWhenFullScreen=$forceBackPressedWhenFullScreen | maxAllowedReelsTags=$maxAllowedReelsTags")
        // drmUrl is cut to 40 characters, and "..." is always appended even for short URLs.
        // Headers are never logged.
        sb.appendLine("drmData=${drmData?.let { "DrmData(url=${it.drmUrl.take(40)}...)" } ?: "null"}")
        sb.append("=================================")
        return sb.toString()
    }

    /**
     * Enum the flags needed for control the player params
     */
    enum class FlagStatus {
        ENABLE, DISABLE, NONE
    }

    /**
     * Enum the supported languages to set in the player.
     */
    enum class Language(val code: String) {
        ENGLISH("en"),
        SPANISH("es"),
        PORTUGUESE("pt");

        override fun toString(): String {
            return code
        }
    }

    /**
     * Audio/video formats supported by the player
     */
    enum class AudioVideoFormat(val formatName: String) {
        DASH("mpd"),
        MP4("mp4"),
        /**
         * M4A shares "mp4" with MP4, so toString cannot tell the two apart.
         */
        M4A("mp4"),
        MP3("mp3"),
        ICECAST("icecast"),
        DEFAULT("hls");

        override fun toString(): String {
            return formatName
        }
    }

    /**
     * Enum for the endpoint (production or development) needed for the player,
     * PRODUCTION is used by default
     */
    enum class Environment(val url: String) {
        DEV("https://develop.videohost.example"),
        PRODUCTION("https://videohost.example");

        override fun toString(): String {
            return url
        }
    }

    /**
     * Media type of the player
     */
    enum class PlayerType(val typeName: String) {
        AUDIO("audio"),
        VIDEO("video"),
        /**
         * DEFAULT prints as "video", the same as VIDEO.
         */
        DEFAULT("video");

        override fun toString(): String {
            return typeName
        }
    }

    /**
     * Enum for the application (production or development) needed for the endpoint
     */
    enum class OTTApps(val url: String) {
        DEV("https://dev.next.ottapps.example"),
        PRODUCTION("https://next.ottapps.example");

        override fun toString(): String {
            return url
        }
    }

    /**
     * Enum to set the type of content ID you want to load in the player
     */
    enum class VideoTypes(val typeName: String) {
        LIVE("live-stream"),
        VOD("video"),
        EPISODE("episode");

        companion object {
            /**
             * Search the video type matching the given key
             */
            fun fromKey(key: String): VideoTypes {
                val result = entries.find { it.typeName == key }
                // fromKey matches typeName ("live-stream", "video", "episode"), not the enum name.
                // "VOD" or an empty key therefore yields LIVE.
                return result ?: LIVE // Unknown keys fall back to LIVE
            }
        }

        override fun toString(): String {
            return typeName
        }
    }

    /**
     * DRM data object used to handle DRM playback in the player
     */
    class DrmData(var drmUrl: String, var drmHeaders: kotlin.collections.Map<String, String>)

    /**
     * Key/value custom attribute added to the ad request
     */
    class AdCustomAtributte(var key: String, var value: String)
}
