/*
 * Reports a batch that added nothing as start -1 with zero items.
 */
package am.mediastre.mediastreamplatformsdkandroid.reelsv2

internal fun notifyFetchNextBatchEmpty (
    onComplete: (startIndex: Int, newItemsCount: Int) -> Unit
) {
    onComplete(-1,0)
}
