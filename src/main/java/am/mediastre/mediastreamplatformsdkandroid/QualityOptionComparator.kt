/*
 * Sorts options whose height is -1 before all others and treats every other height as equal.
 */
package am.mediastre.mediastreamplatformsdkandroid

import kotlin.comparisons.compareValues

class QualityOptionComparator : Comparator<TVSettingsDialog.QualityOption> {
    override fun compare(a: TVSettingsDialog.QualityOption, b: TVSettingsDialog.QualityOption): Int = compareValues(if(a.height == -1) 0 else 1, if(b.height == -1) 0 else 1)
}
