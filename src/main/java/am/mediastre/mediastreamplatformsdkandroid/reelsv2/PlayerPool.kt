package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.util.EventLogger

import com.google.common.collect.BiMap
import com.google.common.collect.HashBiMap
import com.google.common.collect.Maps

import java.util.ArrayDeque
import java.util.Collections
import java.util.HashSet

/**
 * Manages a fixed-size collection of reusable ExoPlayer instances.
 *
 * This pool is responsible for creating, managing, and providing ExoPlayer instances
 * to the ReelsPager. It handles player allocation/deallocation and ensures thread-safe
 * access to the player collection.
 *
 * - Player stop/clear on release, release on destroy
 * - Asynchronous waiting for available players
 * - No view linking (views are handled by the pager/fragment layer)
 */
@OptIn(UnstableApi::class)
class PlayerPool(
    private val numberOfPlayers: Int,
    preloadManagerBuilder: DefaultPreloadManager.Builder,
    val bandwidthMeter: BandwidthMeter
) {

    /**
     * Creates and configures a new ExoPlayer instance with standard settings
     */
    @OptIn(UnstableApi::class)
    private class DefaultPlayerFactory(
        private val preloadManagerBuilder: DefaultPreloadManager.Builder
    ) : PlayerFactory {
        private var playerCounter = 0
        
        override fun createPlayer(): ExoPlayer {
            val exoPlayer = preloadManagerBuilder.buildExoPlayer()
            // Each player gets its own log tag from the counter, e.g. "player-0", "player-1".
            exoPlayer.addAnalyticsListener(EventLogger("player-${playerCounter++}"))
            exoPlayer.repeatMode = Player.REPEAT_MODE_ALL // Loop continuously
            return exoPlayer
        }
    }

    companion object {
        private const val TAG = "ReelsV2PlayerPool"
    }

    // Queue of available players for sequential reuse
    private val availablePlayerQueue = ArrayDeque<Int>()

    // Track which players are currently available for reuse
    private val availablePlayerSet: MutableSet<Int> = Collections.synchronizedSet(HashSet<Int>())

    /**
     * A BiMap also maps a player back to its number through inverse(). It rejects the same
     * ExoPlayer under two numbers.
     */
    private val playerMap: BiMap<Int, ExoPlayer> =
        Maps.synchronizedBiMap(HashBiMap.create<Int, ExoPlayer>())

    // Track all pending acquire requests (by token) - synchronized for thread safety
    private val playerRequestTokenSet: MutableSet<Int> = Collections.synchronizedSet(HashSet<Int>())

    private val playerFactory: PlayerFactory = DefaultPlayerFactory(preloadManagerBuilder)

    interface PlayerFactory {
        fun createPlayer(): ExoPlayer
    }

    /**
     * Acquires a player for use. If no player is available, waits asynchronously
     * until one becomes available.
     *
     * @param token Unique identifier for this player request (typically the reel item's token)
     * @param callback Called when a player is ready to use (may be called immediately or after waiting)
     */
    fun acquirePlayer(token: Int, callback: (ExoPlayer) -> Unit) {
        // Every entry point runs under the playerMap monitor. JVM monitors are reentrant, so the
        // nested synchronized blocks in the callback and in acquirePlayerInternal do not deadlock.
        synchronized(playerMap) {
            // Register token first
            playerRequestTokenSet.add(token)
            Log.w(TAG, "acquirePlayer: token=$token, availablePlayers=${availablePlayerQueue.size}, totalPlayers=${playerMap.size}")
            
            // Create validated callback
            val validatedCallback: (ExoPlayer) -> Unit = { player ->
                synchronized(playerMap) {
                    // If releasePlayer dropped the token while the request was waiting, the player
                    // is handed back to the queue instead of reaching a caller that no longer
                    // wants it.
                    val tokenExists = playerRequestTokenSet.contains(token)
                    if (tokenExists) {
                        Log.w(TAG, "acquirePlayer callback: token=$token VALID - executing callback")
                        callback(player)
                    } else {
                        Log.w(TAG, "acquirePlayer callback: token=$token INVALID (already released) - returning player to pool")
                        val playerNumber = playerMap.inverse()[player]
                        addPlayerToAvailableQueue(playerNumber)
                    }
                }
            }
            
            acquirePlayerInternal(token, validatedCallback)
        }
    }

    /**
     * Internal method that handles player acquisition with proper synchronization.
     * Reuses an available player, creates a new one while below the pool size, or
     * otherwise retries after 500ms as long as the request is still pending.
     */
    private fun acquirePlayerInternal(token: Int, callback: (ExoPlayer) -> Unit) {
        synchronized(playerMap) {
            // First, check if we can reuse an existing player
            if (availablePlayerQueue.isEmpty()) {
                // No available players - create new if possible
                if (playerMap.size < numberOfPlayers) {
                    val player = playerFactory.createPlayer()
                    // The key is the current size, so players are numbered 0, 1, 2… with no gaps.
                    // This holds only because entries are removed solely in destroyPlayers, which
                    // removes them all.
                    playerMap[playerMap.size] = player
                    Log.w(TAG, "acquirePlayerInternal: token=$token CREATING new player #${playerMap.size - 1}")
                    // The token must still be registered while the callback runs, because the
                    // validated callback checks it. Removing it first would send every new player
                    // straight back to the queue.
                    callback(player)
                    playerRequestTokenSet.remove(token)
                    return
                } else {
                    // All players in use - check if we should continue waiting
                    if (playerRequestTokenSet.contains(token)) {
                        Log.w(TAG, "acquirePlayerInternal: token=$token WAITING (retry in 500ms), activeRequests=${playerRequestTokenSet.size}")
                        // Retry after delay - recursive call will re-enter synchronized block; a
                        // request released or destroyed meanwhile is not retried
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (playerRequestTokenSet.contains(token)) acquirePlayerInternal(token, callback)
                        }, 500)
                    }
                    return
                }
            }

            // Reuse from available queue (sequential round-robin)
            val playerNumber = availablePlayerQueue.removeFirst()
            availablePlayerSet.remove(playerNumber)
            Log.w(TAG, "acquirePlayerInternal: token=$token REUSING player #$playerNumber")
            // When the number has no player, the callback is skipped but the request is still
            // cleared.
            val player = playerMap[playerNumber]
            if (player != null) {
                callback(player)
            }
            // This is removed after the callback for the same reason as the creation path.
            playerRequestTokenSet.remove(token)
        }
    }

    fun play(player: Player) {
        Log.w(TAG, "play: pausing all other players, then playing")
        // Other pooled players are paused first, so at most one pooled player is left playing.
        pauseAllPlayers(player)
        player.play()
    }

    private fun pauseAllPlayers(playerToIgnore: Player? = null) {
        playerMap.values.forEach { player ->
            if (player != playerToIgnore) {
                player.pause()
            }
        }
    }

    /**
     * Releases a player back to the pool.
     *
     * 1. stop() - Stops the loading and playing of the media
     * 2. clearMediaItems() - Clear the media items for reuse
     *
     * @param token The token that was used to acquire the player
     * @param player The player to release
     */
    fun releasePlayer(token: Int, player: ExoPlayer?) {
        synchronized(playerMap) {
            // Removing the token first stops any pending retry and makes a late validated callback
            // return its player.
            playerRequestTokenSet.remove(token)

            player?.stop()           // Stop loading and playing
            player?.clearMediaItems() // Clear for reuse

            if (player != null) {
                // The number is null for a player this pool did not create, and then nothing is
                // queued.
                val playerNumber = playerMap.inverse()[player]
                addPlayerToAvailableQueue(playerNumber)
                Log.w(TAG, "releasePlayer: token=$token released player #$playerNumber, availablePlayers=${availablePlayerQueue.size}")
            } else {
                Log.w(TAG, "releasePlayer: token=$token released NULL player")
            }
        }
    }

    /**
     * Destroys all players in the pool.
     *
     * - release() - Releases the player and its resources
     */
    fun destroyPlayers() {
        synchronized(playerMap) {
            // The range is fixed before the loop, so removing entries inside it does not shorten
            // the iteration.
            for (i in 0 until playerMap.size) {
                playerMap[i]?.release()  // Release resources
                playerMap.remove(i)
            }
            availablePlayerQueue.clear()
            availablePlayerSet.clear()
            // Waiting requests end with the pool.
            playerRequestTokenSet.clear()
        }
    }

    // ==================== Private Helper Methods ====================

    /**
     * Adds a player to the available queue if not already present.
     * Called when a player is returned to the pool.
     */
    private fun addPlayerToAvailableQueue(playerNumber: Int?) {
        playerNumber ?: return // ensure addPlayerToAvailableQueue isn't called with a null value
        // The set blocks duplicates, so releasing the same player twice cannot queue it twice or
        // hand it to two requests.
        if (availablePlayerSet.add(playerNumber)) {
            availablePlayerQueue.addLast(playerNumber)
        }
    }
}
