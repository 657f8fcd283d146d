/*
 * Extends the media3 player control view with a live/DVR label and its own progress refresh. On
 * construction it inserts the label before the duration text and starts a main-thread loop that,
 * once a second, pushes the player's position to the time bar and the position text. In DVR mode
 * the bar's duration is the fixed window set by setDvrMode. Otherwise the player's own duration is
 * used, only for live content outside ads, and the duration text is hidden. The attach and detach
 * callbacks start and stop that loop.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerControlView
import am.mediastre.mediastreamplatformsdkandroid.R

import java.util.Formatter
import java.util.concurrent.TimeUnit

class MediastreamCustomPlayerControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PlayerControlView(context, attrs, defStyleAttr) {
    
    private var liveIndicator: TextView? = null
    private var timeBar: DefaultTimeBar? = null
    /**
     * Chosen by setDvrMode; totalDvrDuration stays 0 until setDvrMode is first called.
     */
    private var isDvrMode = false
    private var totalDvrDuration: Long = 0
    
    /**
     * Bound to the main looper, so every refresh runs on the UI thread.
     */
    private var updateHandler = Handler(Looper.getMainLooper())
    private var updateRunnable: Runnable? = null
    
    init {
        setupCustomViews()
        startProgressUpdates()
    }
    
    private fun setupCustomViews() {
        // Null when the inflated layout has no exo_progress view; every use of it is null-safe.
        timeBar = findViewById(androidx.media3.ui.R.id.exo_progress)
        setupLiveIndicator()
    }
    
    private fun setupLiveIndicator() {
        val timeText = findViewById<TextView>(androidx.media3.ui.R.id.exo_duration)
        // If the duration text or its parent group is missing, no label is created, and setDvrMode
        // then changes only state and progress.
        val parent = timeText?.parent as? ViewGroup
        
        // The indicator is placed right before the duration text
        parent?.let { 
            liveIndicator = TextView(context).apply {
                id = R.id.live_indicator
                text = context.getString(R.string.live)
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.RED)
                setPadding(16, 8, 16, 8)
                textSize = 12f
                visibility = VISIBLE
            }
            val index = it.indexOfChild(timeText)
            it.addView(liveIndicator, index)
        }
    }
    
    fun setDvrMode(enabled: Boolean, dvrWindowHours: Int = 24) {
        isDvrMode = enabled
        // Converts hours to milliseconds: the default of 24 gives 86,400,000.
        totalDvrDuration = TimeUnit.HOURS.toMillis(dvrWindowHours.toLong())
        
        liveIndicator?.let { indicator ->
            if (enabled) {
                indicator.text = context.getString(R.string.dvr)
                indicator.setBackgroundColor(Color.GRAY)
            } else {
                indicator.text = context.getString(R.string.live)
                indicator.setBackgroundColor(Color.RED)
            }
        }
        
        // Refreshes right away instead of waiting up to a second for the next tick.
        updateCustomProgress()
    }
    
    // Refreshes the progress display once per second
    private fun startProgressUpdates() {
        updateRunnable = object : Runnable {
            override fun run() {
                updateCustomProgress()
                // Reposts itself, so the loop only stops when removeCallbacks runs in
                // onDetachedFromWindow, until onAttachedToWindow starts it again.
                updateHandler.postDelayed(this, 1000)
            }
        }
        // Queues the first tick on the main looper as soon as the view is constructed.
        updateHandler.post(updateRunnable!!)
    }
    
    private fun updateCustomProgress() {
        // Does nothing until a player is set on the view.
        val player = player ?: return
        
        if (isDvrMode) {
            updateDvrProgress(player)
        } else {
            updateLiveProgress(player)
        }
    }
    
    private fun updateDvrProgress(player: Player) {
        val currentPosition = player.currentPosition
        // The bar spans the whole window rather than the player's reported duration, so position
        // 3,600,000 in a 24-hour window sits at 1/24 of the bar.
        val duration = totalDvrDuration
        
        timeBar?.setPosition(currentPosition)
        timeBar?.setDuration(duration)
        
        updateTimeDisplays(currentPosition, duration)
    }
    
    private fun updateLiveProgress(player: Player) {
        // For content that is not live, or during ads, this loop leaves the bar and texts to the
        // base class.
        if (player.isCurrentWindowLive && !player.isPlayingAd) {
            val currentPosition = player.currentPosition
            val duration = player.duration
            
            timeBar?.setPosition(currentPosition)
            timeBar?.setDuration(duration)
            
            updateTimeDisplays(currentPosition, duration)
        }
    }
    
    private fun updateTimeDisplays(position: Long, duration: Long) {
        val positionText = findViewById<TextView>(androidx.media3.ui.R.id.exo_position)
        val durationText = findViewById<TextView>(androidx.media3.ui.R.id.exo_duration)
        
        // Formats milliseconds as clock text; for example, 65,000 becomes 1:05.
        positionText?.text = Util.getStringForTime(StringBuilder(), Formatter(), position)
        
        if (isDvrMode) {
            durationText?.text = Util.getStringForTime(StringBuilder(), Formatter(), duration)
            durationText?.visibility = VISIBLE
        } else {
            // In live mode the duration text is hidden; DVR mode shows it again.
            durationText?.visibility = GONE
        }
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A view attached again restarts the loop that detaching stopped; one loop runs at a time.
        updateHandler.removeCallbacks(updateRunnable!!)
        updateHandler.post(updateRunnable!!)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the repeating refresh so the detached view is no longer updated.
        updateHandler.removeCallbacks(updateRunnable!!)
    }
}
