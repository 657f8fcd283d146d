package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import am.mediastre.mediastreamplatformsdkandroid.reelsv2.viewpager.ViewPagerMediaAdapter
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref

/**
 * Scroll and position state live in shared Ref holders, so the creator and this listener read and
 * write the same values; they are not copies.
 */
class PagerScrollListener(private val lastScrollState: Ref.IntRef, private val isDragging: Ref.BooleanRef, private val reelsHandler: ReelsV2Handler, private val wasPlayingBeforeDrag: Ref.BooleanRef, private val viewPager: ViewPager2, private val lastPosition: Ref.IntRef) : ViewPager2.OnPageChangeCallback() {
    override fun onPageScrollStateChanged(state: Int) {
        super.onPageScrollStateChanged(state)
        
        // When scrolling starts
        if (state == ViewPager2.SCROLL_STATE_DRAGGING && lastScrollState.element == ViewPager2.SCROLL_STATE_IDLE) {
            isDragging.element = true
            
            // Cancel any pending auto-play from previous swipe
            reelsHandler.pendingAutoPlayRunnable?.let { runnable ->
                viewPager.removeCallbacks(runnable)
                reelsHandler.pendingAutoPlayRunnable = null
            }
            
            // Store whether current player was playing before the drag
            wasPlayingBeforeDrag.element = reelsHandler.adapter?.isCurrentPlayerPlaying() ?: false
        }
        
        // When scrolling settles (ends)
        if (state == ViewPager2.SCROLL_STATE_IDLE && lastScrollState.element != ViewPager2.SCROLL_STATE_IDLE) {
            // Only a settle that follows some non-idle state reaches here, so an IDLE reported
            // twice does nothing.
            isDragging.element = false
            
            val currentPosition = viewPager.currentItem
            
            // If the page didn't change (swipe was canceled)
            if (currentPosition == lastPosition.element) {
                // Resume playback if it was playing before the drag
                if (wasPlayingBeforeDrag.element) {
                    reelsHandler.adapter?.resumeCurrentPlayer()
                }
            }
            
            // If the page did change (swipe completed successfully)
            if (currentPosition != lastPosition.element) {
                // Pause all players before switching to the new page
                reelsHandler.adapter?.pauseAllPlayers()
                
                // Updated before onPageSelected so a callback from the adapter that reads the
                // position sees the new page.
                lastPosition.element = currentPosition
                
                // Trigger page selection logic
                reelsHandler.adapter?.onPageSelected(currentPosition)
                
                // Cancel any existing pending auto-play
                reelsHandler.pendingAutoPlayRunnable?.let { viewPager.removeCallbacks(it) }
                
                // Resume the player after a small delay
                reelsHandler.pendingAutoPlayRunnable = Runnable {
                    reelsHandler.adapter?.resumeCurrentPlayer()
                    reelsHandler.pendingAutoPlayRunnable = null
                }
                // Any earlier runnable was removed just above, so at most one delayed resume is
                // pending; a new drag cancels it.
                viewPager.postDelayed(reelsHandler.pendingAutoPlayRunnable!!, 100L)
            }
            
            // Reset on every settle so a canceled swipe never carries stale playing state into the
            // next drag.
            wasPlayingBeforeDrag.element = false
        }
        
        // Stored last, because both branches above compare against the previous state.
        lastScrollState.element = state
    }
    
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        
        // This is called during dragging and on settle
        // We don't use it for auto-play here, just keep track
        if (!isDragging.element) {
            // While dragging, position tracking is left to the settle branch, which compares
            // against this value to tell a canceled swipe from a completed one.
            lastPosition.element = position
            reelsHandler.adapter?.onPageSelected(position)
        }
    }
}
