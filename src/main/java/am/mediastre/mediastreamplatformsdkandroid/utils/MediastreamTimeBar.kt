package am.mediastre.mediastreamplatformsdkandroid.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.TimeBar
import com.github.rubensousa.previewseekbar.PreviewBar
import com.github.rubensousa.previewseekbar.PreviewDelegate
import com.github.rubensousa.previewseekbar.PreviewLoader
import com.github.rubensousa.previewseekbar.animator.PreviewAnimator

/**
 * The controls' time bar: a DvrTimeBar (a media3 DefaultTimeBar that seeks with the D-pad on TV)
 * that also shows thumbnail previews while the user scrubs (previewseekbar's PreviewBar).
 */
@UnstableApi
class MediastreamTimeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DvrTimeBar(context, attrs, defStyleAttr), PreviewBar {

    private val delegate = PreviewDelegate(this)
    private var duration = 0L
    private var position = 0L
    private var scrubberColor = DefaultTimeBar.DEFAULT_SCRUBBER_COLOR

    init {
        delegate.setPreviewEnabled(true)
        addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                this@MediastreamTimeBar.position = position
                delegate.onScrubStart()
            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                this@MediastreamTimeBar.position = position
                delegate.onScrubMove(position.toInt(), true)
            }

            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                this@MediastreamTimeBar.position = position
                delegate.onScrubStop()
            }
        })
    }

    override fun setDuration(duration: Long) {
        super.setDuration(duration)
        this.duration = duration
        if (!delegate.isUserScrubbing) delegate.updateProgress(progress, max)
    }

    override fun setPosition(position: Long) {
        super.setPosition(position)
        if (!delegate.isUserScrubbing) {
            this.position = position
            delegate.updateProgress(progress, max)
        }
    }

    override fun setScrubberColor(scrubberColor: Int) {
        super.setScrubberColor(scrubberColor)
        this.scrubberColor = scrubberColor
    }

    override fun getProgress(): Int = position.toInt()

    override fun getMax(): Int = duration.toInt()

    override fun getThumbOffset(): Int = 0

    override fun getScrubberColor(): Int = scrubberColor

    override fun isShowingPreview(): Boolean = delegate.isShowingPreview

    override fun isPreviewEnabled(): Boolean = delegate.isPreviewEnabled

    override fun setPreviewEnabled(enabled: Boolean) = delegate.setPreviewEnabled(enabled)

    override fun showPreview() = delegate.show()

    override fun hidePreview() = delegate.hide()

    override fun setAutoHidePreview(autoHide: Boolean) = delegate.setAutoHidePreview(autoHide)

    override fun setPreviewAnimator(animator: PreviewAnimator) = delegate.setAnimator(animator)

    override fun setPreviewAnimationEnabled(enabled: Boolean) = delegate.setAnimationEnabled(enabled)

    override fun setPreviewLoader(previewLoader: PreviewLoader?) = delegate.setPreviewLoader(previewLoader)

    override fun setPreviewThumbTint(color: Int) = setScrubberColor(color)

    override fun setPreviewThumbTintResource(colorResource: Int) =
        setScrubberColor(ContextCompat.getColor(context, colorResource))

    override fun attachPreviewView(previewView: FrameLayout) = delegate.attachPreviewView(previewView)

    override fun addOnScrubListener(listener: PreviewBar.OnScrubListener) =
        delegate.addOnScrubListener(listener)

    override fun removeOnScrubListener(listener: PreviewBar.OnScrubListener) =
        delegate.removeOnScrubListener(listener)

    override fun addOnPreviewVisibilityListener(listener: PreviewBar.OnPreviewVisibilityListener) =
        delegate.addOnPreviewVisibilityListener(listener)

    override fun removeOnPreviewVisibilityListener(listener: PreviewBar.OnPreviewVisibilityListener) =
        delegate.removeOnPreviewVisibilityListener(listener)
}
