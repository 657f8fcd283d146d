/*
 * A Glide target that passes each loaded bitmap to PlayerNotificationManager's BitmapCallback.
 * Clearing does nothing, since no placeholder is handed on.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import androidx.media3.ui.PlayerNotificationManager

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class MediastreamPlayerServiceCurrentLargeIconTarget(
    private val callback: PlayerNotificationManager.BitmapCallback
) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        callback.onBitmap(resource)
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
