package am.mediastre.mediastreamplatformsdkandroid.reelsv2.viewpager

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback
import am.mediastre.mediastreamplatformsdkandroid.databinding.Reelsv2MediaItemBinding
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.DynamicMediaProvider
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.PlayerPool
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.ReelsContentManager
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.ReelsPreferencesManager

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.source.preload.TargetPreloadStatusControl
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter of the reels ViewPager2: one page per item of the [mediaProvider].
 *
 * Content pages get their media source from a preload manager and a player from the [PlayerPool];
 * ad pages build their own player in the holder. The selected page is the only active one, the
 * next [preload] pages are preloaded, the last [keepInMemory] ones stay prepared, and more reels
 * are asked from the [contentManager] when the selection comes within [preload] pages of the end.
 *
 * All members run on the main thread. The page count is the adapter's own: items the content
 * manager appends from its background thread count only once the adapter is told of them.
 */
@OptIn(UnstableApi::class)
class ViewPagerMediaAdapter(
    private val mediaProvider: DynamicMediaProvider,
    private val contentManager: ReelsContentManager,
    numberOfPlayers: Int,
    context: Context,
    private val preload: Int,
    private val keepInMemory: Int,
    private val callbacks: List<MediastreamPlayerCallback?>?,
    private val autoPlay: Boolean,
    private val ppid: String?,
    private val onPostAdComplete: () -> Unit
) : RecyclerView.Adapter<ViewPagerMediaHolder>() {

    companion object {
        private const val TAG = "ReelsV2ViewPagerMediaAdapter"
        // Amount of media loaded ahead for each of the next pages.
        private const val PRELOAD_DURATION_MS = 2_000L
    }

    private val preferencesManager = ReelsPreferencesManager.getInstance(context)
    private val preloadManager: DefaultPreloadManager
    private val playerPool: PlayerPool
    private val adMediaSourceFactory = DefaultMediaSourceFactory(context)

    /**
     * One ranking per page, in page order; its size is the page count. A page keeps its ranking
     * when an earlier page is removed, so the preload order stays right.
     */
    private val rankings = mutableListOf<Int>()
    private var nextRanking = 0

    @Volatile
    private var currentRanking = 0
    private var currentPosition = 0

    private val holders = mutableSetOf<ViewPagerMediaHolder>()

    /**
     * With autoPlay off, the first page waits for the user: a play from the user or a move to
     * another page lifts the hold.
     */
    private var isAutoPlayHeld = !autoPlay
    private var pendingPlayPosition = RecyclerView.NO_POSITION
    private var wasPlayingBeforePause = false

    private var onAdComplete: ((Int, String) -> Unit)? = null
    private var onAdFailed: ((Int, String) -> Unit)? = null
    private var onError: ((Int) -> Unit)? = null

    private inner class PreloadStatusControl :
        TargetPreloadStatusControl<Int, DefaultPreloadManager.PreloadStatus> {
        override fun getTargetPreloadStatus(rankingData: Int): DefaultPreloadManager.PreloadStatus? {
            val distance = rankingData - currentRanking
            return when {
                distance in 1..preload -> DefaultPreloadManager.PreloadStatus.specifiedRangeLoaded(PRELOAD_DURATION_MS)
                -distance in 1..keepInMemory -> DefaultPreloadManager.PreloadStatus.SOURCE_PREPARED
                else -> null
            }
        }
    }

    init {
        val bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context)
        val preloadManagerBuilder = DefaultPreloadManager.Builder(context.applicationContext, PreloadStatusControl())
            .setBandwidthMeter(bandwidthMeter)
        playerPool = PlayerPool(numberOfPlayers, preloadManagerBuilder, bandwidthMeter)
        preloadManager = preloadManagerBuilder.build()
        addNewItems()
        fetchMoreIfNeeded()
    }

    fun setOnAdComplete(listener: (Int, String) -> Unit) {
        onAdComplete = listener
    }

    fun setOnAdFailed(listener: (Int, String) -> Unit) {
        onAdFailed = listener
    }

    fun setOnError(listener: (Int) -> Unit) {
        onError = listener
    }

    override fun getItemCount(): Int = rankings.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewPagerMediaHolder {
        val binding = Reelsv2MediaItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = ViewPagerMediaHolder(binding.root, playerPool, callbacks, ppid)
        binding.root.addOnAttachStateChangeListener(holder)
        holder.onAdComplete = { position, reelId -> onAdComplete?.invoke(position, reelId) }
        holder.onAdFailed = { position, reelId -> onAdFailed?.invoke(position, reelId) }
        holder.onError = { position -> onError?.invoke(position) }
        holder.onBackClick = { onPostAdComplete() }
        holder.onTap = { togglePlayback(holder) }
        holder.onMuteClick = {
            val isMuted = preferencesManager.toggleMute()
            holders.forEach {
                it.playerView.player?.volume = if (isMuted) 0f else 1f
                it.updateMuteIcon(isMuted)
            }
        }
        holder.onVisibilityToggle = {
            val isVisible = preferencesManager.toggleMetadataVisibility()
            holders.forEach {
                it.updateVisibilityIcon(isVisible)
                it.toggleMetadataVisibility(isVisible)
            }
        }
        holders.add(holder)
        return holder
    }

    override fun onBindViewHolder(holder: ViewPagerMediaHolder, position: Int) {
        val reelItem = mediaProvider.getReelItem(position) ?: return
        val mediaSource: MediaSource = if (reelItem.isAd) {
            // The ad holder plays through its own player and ads loader; this source is not used.
            adMediaSourceFactory.createMediaSource(reelItem.mediaItem)
        } else {
            preloadManager.getMediaSource(reelItem.mediaItem) ?: run {
                preloadManager.add(reelItem.mediaItem, rankings[position])
                preloadManager.getMediaSource(reelItem.mediaItem)!!
            }
        }
        holder.setActive(position == currentPosition)
        holder.updateVisibilityIcon(preferencesManager.isMetadataVisible)
        holder.bindData(mediaSource, reelItem)
    }

    override fun onViewAttachedToWindow(holder: ViewPagerMediaHolder) {
        // A play asked for before the selected page was on screen is carried out now.
        if (pendingPlayPosition != RecyclerView.NO_POSITION && holder.bindingAdapterPosition == pendingPlayPosition) {
            pendingPlayPosition = RecyclerView.NO_POSITION
            holder.playIfPossible()
        }
    }

    fun onPageSelected(position: Int) {
        currentPosition = position
        holders.forEach { it.setActive(it.bindingAdapterPosition == position) }
        if (position != 0) {
            isAutoPlayHeld = false
        }
        rankings.getOrNull(position)?.let { ranking ->
            currentRanking = ranking
            preloadManager.setCurrentPlayingIndex(ranking)
            preloadManager.invalidate()
        }
        fetchMoreIfNeeded()
    }

    fun pauseAllPlayers() {
        pendingPlayPosition = RecyclerView.NO_POSITION
        holders.forEach { it.pause() }
    }

    fun isCurrentPlayerPlaying(): Boolean {
        return currentHolder()?.playerView?.player?.isPlaying == true
    }

    fun resumeCurrentPlayer() {
        if (isAutoPlayHeld) return
        val holder = currentHolder()
        if (holder != null) {
            holder.playIfPossible()
        } else {
            pendingPlayPosition = currentPosition
        }
    }

    /**
     * Removes the page at [position] (a failed ad) from the provider and the pager.
     */
    fun removeItemAt(position: Int) {
        if (position !in rankings.indices) return
        val removed = mediaProvider.removeItemAt(position)
        rankings.removeAt(position)
        if (removed != null && !removed.isAd) {
            preloadManager.remove(removed.mediaItem)
        }
        if (position < currentPosition) {
            currentPosition--
        }
        notifyItemRemoved(position)
    }

    fun onPause() {
        wasPlayingBeforePause = isCurrentPlayerPlaying()
        pauseAllPlayers()
    }

    fun onResume() {
        // Only playback that the pause interrupted is resumed; a reel the user paused stays paused.
        if (wasPlayingBeforePause) {
            wasPlayingBeforePause = false
            currentHolder()?.playIfPossible()
        }
    }

    /**
     * @return true when there was a current page to pause.
     */
    fun pauseCurrentPlayerWithIndicator(): Boolean {
        val holder = currentHolder() ?: return false
        pauseWithIndicator(holder)
        return true
    }

    /**
     * @return true when there was a current page to play.
     */
    fun playCurrentPlayerWithIndicator(): Boolean {
        val holder = currentHolder() ?: return false
        playWithIndicator(holder)
        return true
    }

    fun release() {
        pendingPlayPosition = RecyclerView.NO_POSITION
        holders.forEach {
            it.pause()
            it.releaseAdPlayerIfNeeded()
        }
        holders.clear()
        playerPool.destroyPlayers()
        preloadManager.release()
    }

    private fun currentHolder(): ViewPagerMediaHolder? {
        return holders.firstOrNull {
            it.itemView.isAttachedToWindow && it.bindingAdapterPosition == currentPosition
        }
    }

    private fun togglePlayback(holder: ViewPagerMediaHolder) {
        if (holder.playerView.player?.isPlaying == true) {
            pauseWithIndicator(holder)
        } else {
            playWithIndicator(holder)
        }
    }

    private fun pauseWithIndicator(holder: ViewPagerMediaHolder) {
        holder.pause()
        holder.trackManualPause()
        holder.showPlayPauseIndicator(false)
    }

    private fun playWithIndicator(holder: ViewPagerMediaHolder) {
        isAutoPlayHeld = false
        holder.playIfPossible()
        holder.showPlayPauseIndicator(true)
    }

    /**
     * Takes in the items appended to the provider since the last call. Items are only ever
     * appended at the end, so the new ones are those past the adapter's page count.
     */
    private fun addNewItems() {
        val startPosition = rankings.size
        val newCount = mediaProvider.getItemCount()
        if (newCount <= startPosition) return
        for (position in startPosition until newCount) {
            val ranking = nextRanking++
            rankings.add(ranking)
            val reelItem = mediaProvider.getReelItem(position)
            if (reelItem != null && !reelItem.isAd) {
                preloadManager.add(reelItem.mediaItem, ranking)
            }
        }
        preloadManager.invalidate()
        notifyItemRangeInserted(startPosition, newCount - startPosition)
    }

    private fun fetchMoreIfNeeded() {
        if (currentPosition < rankings.size - 1 - preload) return
        val lastItemId = lastContentItemId() ?: return
        contentManager.fetchNextBatch(lastItemId) { startPosition, count ->
            Log.w(TAG, "fetchNextBatch complete: startPosition=$startPosition, count=$count, pages=${rankings.size}")
            if (count > 0) {
                addNewItems()
            }
        }
    }

    private fun lastContentItemId(): String? {
        for (position in rankings.size - 1 downTo 0) {
            val reelItem = mediaProvider.getReelItem(position)
            if (reelItem != null && !reelItem.isAd) return reelItem.id
        }
        return null
    }
}
