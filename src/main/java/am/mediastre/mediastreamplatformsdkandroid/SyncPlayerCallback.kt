/*
 * Acts as the player callback for the sync service, working mostly on shared companion state
 * rather than its own fields. Most events are only logged at warn level or ignored. A reload
 * points the library session back at the current player and registers the shared callback on it
 * again. Mini-player config changes and live audio song updates write into the shared
 * msMiniPlayerConfig and then ask the service to refresh the notification. Only
 * nextEpisodeIncoming is passed on to the app's own callback.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log

import androidx.media3.ui.PlayerView

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerServiceWithSync.Companion.msConfig
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerServiceWithSync.Companion.msMiniPlayerConfig
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerServiceWithSync.Companion.msPlayer
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerServiceWithSync.Companion.msPlayerCallback

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent

import org.json.JSONObject

class SyncPlayerCallback (
    private val sync: MediastreamPlayerServiceWithSync,
    private val originalAppCallback: MediastreamPlayerCallback?
) : MediastreamPlayerCallback {

    override fun playerViewReady(msplayerView: PlayerView?) {

    }

    override fun onPlay() {

    }

    override fun onPause() {

    }

    override fun onReady() {
        Log.w(sync.TAG, "READY_EVENT")
    }

    override fun onEnd() {
        Log.w(sync.TAG, "END_EVENT")
    }

    override fun onPlayerClosed() {

    }

    /**
     * Follows a reload so that session controls act on the player object msPlayer now holds. While
     * a session exists, msPlayer and its inner player must be non-null here, or the non-null
     * assertion throws.
     */
    override fun onPlayerReload() {

        if (sync.mediaLibrarySession != null) {
            sync.mediaLibrarySession!!.setPlayer(msPlayer?.get()?.msPlayer!!)
        }

        // The shared companion callback is added to the player again after the reload.
        if (msPlayerCallback != null) {
            msPlayer?.get()?.addPlayerCallback(msPlayerCallback!!)
        }
    }

    override fun onBuffering() {
        Log.w(sync.TAG, "BUFFERING_EVENT")
    }

    override fun onError(error: String?) {
        Log.w(sync.TAG, "ERROR_EVENT: $error")
    }

    override fun onNext() {
        Log.w(sync.TAG, "NEXT_EVENT")
    }

    override fun onPrevious() {
        Log.w(sync.TAG, "PREVIOUS_EVENT")
    }

    override fun onFullscreen(enteredForPip: Boolean) {

    }

    override fun offFullscreen() {

    }

    override fun onNewSourceAdded(config: MediastreamPlayerConfig) {
        Log.w(sync.TAG, "NEW_SOURCE_EVENT")
    }

    override fun onLocalSourceAdded() {
        Log.w(sync.TAG, "LOCAL_SOURCE_EVENT")
    }

    override fun onAdEvents(type: AdEvent.AdEventType) {
        Log.w(sync.TAG, "AD_EVENTS: $type")
    }

    override fun onAdErrorEvent(error: AdError) {
        Log.w(sync.TAG, "AD_ERROR_EVENT: $error")
    }

    override fun onConfigChange(config: MediastreamMiniPlayerConfig?) {

        // The new config is stored only when loadNextAutomatically is true; a null msConfig also
        // fails this check. Otherwise the notification is rebuilt from the msMiniPlayerConfig
        // already held.
        if (msConfig?.loadNextAutomatically == true) {
            msMiniPlayerConfig = config
        }

        // Call the method to update the notification with new configuration
        sync.updateNotificationActions(msConfig, msMiniPlayerConfig)
    }

    override fun onCastAvailable(state: Boolean?) {

    }

    override fun onCastSessionStarting() {

    }

    override fun onCastSessionStarted() {

    }

    override fun onCastSessionStartFailed() {

    }

    override fun onCastSessionEnding() {

    }

    override fun onCastSessionEnded() {

    }

    override fun onCastSessionResuming() {

    }

    override fun onCastSessionResumed() {

    }

    override fun onCastSessionResumeFailed() {

    }

    override fun onCastSessionSuspended() {

    }

    override fun onPlaybackErrors(error: JSONObject?) {
        Log.w(sync.TAG, "PLAYBACK_ERRORS_EVENT$error")
    }

    override fun onEmbedErrors(error: JSONObject?) {
        Log.w(sync.TAG, "EMBED_ERRORS_EVENT$error")
    }

    override fun onLiveAudioCurrentSongChanged(data: JSONObject?) {
        println("currentSong: $data")
        // Song data is used only for live audio with automatic notification filling, and a
        // non-empty object is required.
        if (msConfig?.fillAutomaticallyAudioNotification == true && msConfig?.type == MediastreamPlayerConfig.VideoTypes.LIVE && msConfig?.playerType == MediastreamPlayerConfig.PlayerType.AUDIO && data != null && data.length() > 0) {

            // A missing key gives null, so the configured value applies.
            msMiniPlayerConfig?.songName = data.optString("song", null)
                ?: msConfig?.notificationSongName ?: ""

            msMiniPlayerConfig?.description = data.optString("artist", null)
                ?: msConfig?.notificationDescription ?: ""

            msMiniPlayerConfig?.imageUrl = data.optString("poster", null)
                ?: msConfig?.notificationImageUrl ?: ""
        } else {
            // This branch runs when any condition fails, such as a VOD or video config or an empty
            // object. All three fields return to the configured notification values, replacing
            // song data from earlier calls.
            msMiniPlayerConfig?.songName = msConfig?.notificationSongName ?: ""
            msMiniPlayerConfig?.description = msConfig?.notificationDescription ?: ""
            msMiniPlayerConfig?.imageUrl = msConfig?.notificationImageUrl ?: ""
        }
        // Colour and icon are set on both paths, so msConfig and these two values must be non-null
        // on every call. Example: a live audio config with {"song":"A"} gives songName "A" and
        // falls back to the configured description and image.
        msMiniPlayerConfig?.color = msConfig?.notificationColor!!
        msMiniPlayerConfig?.imageIconUrl = msConfig?.notificationIconUrl!!
        // Pushes the updated shared mini-player config out to the notification.
        sync.updateContentNew()
    }

    override fun onDismissButton() {

    }

    override fun nextEpisodeIncoming(nextEpisodeId: String) {
        // With no app callback this call does nothing.
        originalAppCallback?.nextEpisodeIncoming(nextEpisodeId)
    }
}
