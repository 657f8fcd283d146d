/*
 * Wraps another comparator and breaks its ties by height, tallest first. Chained after
 * QualityOptionComparator, this puts -1 options first and then sorts the rest by descending
 * height.
 */
package am.mediastre.mediastreamplatformsdkandroid

import kotlin.comparisons.compareValues

class ThenByHeightDescendingComparator(
    private val previous: Comparator<TVSettingsDialog.QualityOption>
) : Comparator<TVSettingsDialog.QualityOption> {

    override fun compare(a: TVSettingsDialog.QualityOption, b: TVSettingsDialog.QualityOption): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(b.height, a.height)
    }
}
