package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.RelatedItem

import android.util.Log

import kotlinx.coroutines.CancellationException

private const val TAG = "ReelsV2ContentManager"

/**
 * Extension function to fetch a single ReelItem with full stream configuration.
 */
internal suspend fun ReelsContentManager.fetchReelItem(relatedItem: RelatedItem): ReelItem? {
    // Any failure but cancellation yields null, so one bad reel is skipped rather than aborting
    // the batch.
    return try {
        Log.w(TAG, "SYNCAPI: Fetching config for: ${relatedItem.id}")
        val config = getConfig(relatedItem.id)
        // A config with no sources cannot be played, so it is dropped like an error.
        if (config.srcList.isEmpty()) {
            Log.w(TAG, "Skipping reel ${relatedItem.id}: empty srcList")
            null
        } else {
            createReelItem(relatedItem, config)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "Skipping reel ${relatedItem.id}: config error - ${e.message}")
        null
    }
}
