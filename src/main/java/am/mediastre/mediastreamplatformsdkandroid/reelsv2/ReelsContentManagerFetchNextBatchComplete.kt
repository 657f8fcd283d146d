package am.mediastre.mediastreamplatformsdkandroid.reelsv2

/**
 * Reports a completed batch fetch to [onComplete] with the start position and the number of new items.
 */

internal fun notifyFetchNextBatchComplete (
    onComplete: (startIndex: Int, newItemsCount: Int) -> Unit,
    startPosition: Int,
    itemCount: Int
) {
    // The values pass through unchanged; nothing is checked or adjusted.
    onComplete(startPosition, itemCount)
}
