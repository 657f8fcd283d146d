package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class ShutterBackgroundTarget(
    width: Int,
    height: Int,
    private val exoShutter: View,
    private val context: Context
) : CustomTarget<Bitmap>(width, height) {

    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap?>?
    ) {
        // Wraps the bitmap with the context's resources so the drawable gets the display density,
        // then shows it as the shutter background.
        exoShutter.background = BitmapDrawable(context.resources, resource)
    }

    /**
     * The bitmap goes back to the pool when the request is cleared, so the view stops drawing it.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        exoShutter.background = placeholder
    }
}
