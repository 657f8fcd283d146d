/*
 * Supplies the Cast framework's configuration, built from the inside out. A notification that
 * opens MediastreamCastNotificationActivity is wrapped in media options, and those go into
 * CastOptions that target the default media receiver. Earlier sessions are neither resumed nor
 * reconnected. The receiver app is stopped when a session ends, and playback can move from remote
 * back to local. No additional session providers are registered.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context

import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions

class MediastreamCastOptionsProvider : OptionsProvider {
    companion object {
        /**
         * Aliases the Cast SDK's default media receiver application id, which getCastOptions
         * passes to setReceiverApplicationId.
         */
        const val APP_ID_DEFAULT_RECEIVER_WITH_DRM = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID
    }

    override fun getCastOptions(context: Context): CastOptions {
        val notificationOptions = NotificationOptions.Builder()
            .setTargetActivityClassName(MediastreamCastNotificationActivity::class.java.name)
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .build()

        return CastOptions.Builder()
            .setResumeSavedSession(false)
            .setEnableReconnectionService(false)
            .setReceiverApplicationId(APP_ID_DEFAULT_RECEIVER_WITH_DRM)
            .setStopReceiverApplicationWhenEndingSession(true)
            .setRemoteToLocalEnabled(true)
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider> {
        return emptyList()
    }
}
