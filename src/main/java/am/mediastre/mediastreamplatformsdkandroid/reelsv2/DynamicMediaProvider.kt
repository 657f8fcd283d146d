package am.mediastre.mediastreamplatformsdkandroid.reelsv2

import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.ReelItem

/**
 * Growing playlist of reels shown by the pager, in page order.
 *
 * Items are only appended (the initial reel, then each batch from the content manager) or removed
 * one at a time (a failed ad). The content manager appends from a background thread while the
 * pager reads on the main thread, so every access runs under the list's monitor.
 */
class DynamicMediaProvider {

    private val items = mutableListOf<ReelItem>()

    fun addItem(item: ReelItem) {
        synchronized(items) {
            items.add(item)
        }
    }

    /**
     * Appends [newItems] at the end, in order and as given (ads included).
     *
     * @return Pair(startPosition, count): the index of the first appended item and how many were
     * appended. Example: 3 items present, 2 appended gives (3, 2).
     */
    fun addItems(newItems: List<ReelItem>): Pair<Int, Int> {
        synchronized(items) {
            val startPosition = items.size
            items.addAll(newItems)
            // The start is read under the same lock as the append, so a concurrent append cannot
            // shift it. An empty list gives (size, 0).
            return Pair(startPosition, newItems.size)
        }
    }

    /**
     * Removes and returns the item at [position], or null when there is no such position.
     */
    fun removeItemAt(position: Int): ReelItem? {
        synchronized(items) {
            // A stale position, shifted by an earlier removal, yields null instead of throwing.
            if (position !in items.indices) return null
            return items.removeAt(position)
        }
    }

    fun getItemCount(): Int {
        synchronized(items) {
            return items.size
        }
    }

    /**
     * Number of content items, ads left out; the content manager continues its ad interval from it.
     */
    fun getNonAdItemCount(): Int {
        synchronized(items) {
            return items.count { !it.isAd }
        }
    }

    /**
     * Current index of the first item with this id, or null when no item has it (for example an
     * ad that was already removed).
     */
    fun getItemPositionById(id: String): Int? {
        synchronized(items) {
            // Positions shift when ads are removed, so callers should look up by id rather than
            // keep an index.
            val position = items.indexOfFirst { it.id == id }
            return if (position >= 0) position else null
        }
    }

    fun getReelItem(position: Int): ReelItem? {
        synchronized(items) {
            return items.getOrNull(position)
        }
    }
}
