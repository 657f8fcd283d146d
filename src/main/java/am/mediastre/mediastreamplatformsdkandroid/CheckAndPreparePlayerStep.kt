/*
 * Decides, once media info is loaded, whether playback may go ahead, and prepares the player if
 * so. An optional ad-block check can halt everything behind a dialog. Embed errors and error
 * messages are handed to the registered callbacks only when needReload is set, and a present error
 * object is thrown. Otherwise the video URL, media item, audio manager and stored config are set
 * before preparePlayer and initializeITG run.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.showAlertDialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

internal fun MediastreamPlayer.checkAndPreparePlayerStep(
    playerConfig: MediastreamPlayerConfig
) {

    // Handle AdBlock detector check
    if (mediaInfo?.player?.adblock_detector == true && msContextWithoutLocale != null) {
        // adBlockCheck is given the locale-free context and a fixed ad host, and a false result is
        // treated as the host being blocked.
        val isAdHostReachable = adBlockCheck(msContextWithoutLocale, "admob.com")
        if (!isAdHostReachable) {
            // The ad host is blocked, so the ad-blocker dialog is shown
            val errorTitle = msContext?.getString(R.string.error_title) ?: "ERROR"
            val errorMessage = msContext?.getString(R.string.ad_blocker_message) ?: "It seems you're using an ad blocker. Please disable it to continue using the app."
            val retryBtn = msContext?.getString(R.string.retry) ?: "Retry"
            val closeBtn = msContext?.getString(R.string.close) ?: "Close"
            // The two lambdas are the retry and close actions. Closing only notifies every
            // callback through onPlayerClosed.
            showAlertDialog(msContextWithoutLocale, errorTitle, errorMessage, retryBtn, closeBtn, { _ ->
                msConfig?.let {
                    // Retry stops playback and releases both ad loaders before calling setup again
                    // with true, so the new attempt does not reuse the old loaders. Nothing
                    // happens if msConfig is null.
                    msPlayer?.stop()
                    releaseServerSideAdsLoader()
                    releaseAdsLoader()
                    setup(it, true)
                }
            }, { _ ->
                msCallbacks.forEach { callback ->
                    callback.onPlayerClosed()
                }
            }, false)
            // Returning here skips all error handling and preparation until the user retries or
            // closes.
            return
        }
    }

    if (mediaInfoConfig.embedErrors != null) {
        pendigEmbedError = mediaInfoConfig.embedErrors
        if (msConfig?.needReload == true) {
            // The pending value is copied first because the loop clears the field after the first
            // callback, so with the copy every callback gets the same errors. When needReload is
            // not true, the errors stay in the field.
            val embedErrors = pendigEmbedError
            msCallbacks.forEach { callback ->
                callback.onEmbedErrors(embedErrors)
                pendigEmbedError = null
            }
        }
    }

    when {
        mediaInfoConfig.errorMessage != null -> {
            // The same copy-then-clear pattern as the embed errors applies to this message.
            pendingError = mediaInfoConfig.errorMessage.toString()
            if (msConfig?.showControls == true) {
                // The message layout is inflated and attached only when controls are shown. The
                // lookup below then finds it and fills in the text.
                val inflater = msContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val messageLayout = inflater.inflate(R.layout.messages, null)
                msplayerView?.addView(messageLayout)

                setupMessageLayoutDismissButton(messageLayout)
            }

            if (msConfig?.needReload == true) {
                val error = pendingError
                msCallbacks.forEach { callback ->
                    callback.onError(error)
                    pendingError = null
                }
            }
            
            // If the player view has no message_layout, nothing is shown, and the message is only
            // kept in pendingError or sent through onError.
            if ((msplayerView?.findViewById(R.id.message_layout) as? RelativeLayout) != null) {
                (msplayerView?.findViewById(R.id.message_layout) as? RelativeLayout)?.visibility =
                    View.VISIBLE
                val errorTextView =
                    msplayerView?.findViewById(R.id.message_text_view) as? TextView
                errorTextView?.text = mediaInfoConfig.errorMessage
            }
            // An error message ends the step here, so the player is not prepared.
            return
        }
        mediaInfoConfig.error != null -> {
            // An error object is rethrown to the caller rather than reported through callbacks.
            throw mediaInfoConfig.error!!
        }
        mediaInfoConfig.google_dai_assetKey != null || mediaInfoConfig.google_dai_assetKey_dash != null -> {
            // In this branch and the next, the URL checks run only after DAI resolution.
            resolveGoogleDaiFromMediaInfoConfig(mediaInfoConfig, playerConfig)

            if (mediaInfoConfig.url != null) {
                addVideoUrl(mediaInfoConfig.url!!)
            }
            if (mediaInfoConfig.url != null) {
                msMediaItem = CreateMediaItem(playerConfig,mediaInfoConfig)
            }
            setAudioManager(playerConfig)
            this.internalMediaInfoConfig = mediaInfoConfig
            preparePlayer(playerConfig)
            initializeITG()
        }
        // This branch is reached only when there is no error and no DAI asset key, and it needs
        // both source_id and video_id to be non-empty.
        !mediaInfoConfig.source_id.isNullOrEmpty() && !mediaInfoConfig.video_id.isNullOrEmpty() -> {
            resolveGoogleDaiFromMediaInfoConfig(mediaInfoConfig, playerConfig)
            setAudioManager(playerConfig)
             this.internalMediaInfoConfig = mediaInfoConfig
            if (mediaInfoConfig.url != null) {
                addVideoUrl(mediaInfoConfig.url!!)
                msMediaItem = CreateMediaItem(playerConfig,mediaInfoConfig)
            }
            preparePlayer(playerConfig)
            initializeITG()
        }
        else -> {
            // Without a URL, no video URL or media item is set, but the player is still prepared.
            if (mediaInfoConfig.url != null) {
                addVideoUrl(mediaInfoConfig.url!!)
            }

            if (mediaInfoConfig.url != null) {
                msMediaItem = CreateMediaItem(playerConfig,mediaInfoConfig)
            }
            setAudioManager(playerConfig)
            this.internalMediaInfoConfig = mediaInfoConfig

            preparePlayer(playerConfig)
            initializeITG()
        }
    }

}
