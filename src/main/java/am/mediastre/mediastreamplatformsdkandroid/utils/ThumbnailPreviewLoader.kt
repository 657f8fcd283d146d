/*
 * Shows seek-bar previews cut from one sprite sheet laid out as a 10 by 10 grid. The constructor
 * starts an asynchronous Glide load into spriteSheet. loadPreview maps a position to a cell, crops
 * it and sets it on the ImageView, and does nothing while no sheet is held.
 */
package am.mediastre.mediastreamplatformsdkandroid.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.github.rubensousa.previewseekbar.PreviewLoader
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Load thumbnails from an image sprite sheet with the specific dimensions (columns and rows)
 */
class ThumbnailPreviewLoader(
    context: Context,
    private val imageView: ImageView,
    thumbnailUrl: String
) : PreviewLoader {

    private var spriteSheet: Bitmap? = null

    init {
        Glide.with(context)
            .asBitmap()
            .load(thumbnailUrl)
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    spriteSheet = resource
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    spriteSheet = null
                }
            })
    }

    override fun loadPreview(currentPosition: Long, max: Long) {
        val sprite = spriteSheet ?: return

        val totalThumbnails = THUMBNAIL_GRID_COLUMNS * THUMBNAIL_GRID_ROWS
        // The floor of 1 avoids dividing by zero when max is under 100. Example: max 600000 and
        // position 125000 give interval 6000, index 20, column 0, row 2.
        val intervalMs = (max / totalThumbnails).coerceAtLeast(1L)

        // Positions at or past max clamp to the last cell.
        val thumbnailIndex = (currentPosition / intervalMs).toInt().coerceIn(0, totalThumbnails - 1)

        val col = thumbnailIndex % THUMBNAIL_GRID_COLUMNS
        val row = thumbnailIndex / THUMBNAIL_GRID_COLUMNS

        // Integer division drops leftover pixels so the crop stays inside the bitmap; a 1600 by
        // 900 sheet gives 160 by 90 cells, so cell 20 starts at (0, 180).
        val thumbnailWidth = sprite.width / THUMBNAIL_GRID_COLUMNS
        val thumbnailHeight = sprite.height / THUMBNAIL_GRID_ROWS

        val cropped = Bitmap.createBitmap(
            sprite,
            col * thumbnailWidth,
            row * thumbnailHeight,
            thumbnailWidth,
            thumbnailHeight
        )

        imageView.setImageBitmap(cropped)
    }

    companion object {
        const val THUMBNAIL_GRID_COLUMNS = 10
        const val THUMBNAIL_GRID_ROWS = 10
    }
}
