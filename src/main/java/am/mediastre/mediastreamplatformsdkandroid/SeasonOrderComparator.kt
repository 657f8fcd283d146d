package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.auto.Season

/**
 * A comparator that sorts [Season] objects based on their [Season.order] property.
 *
 * This comparator is used when creating the podcast show media items.
 * Seasons with lower [Season.order] values will appear first in the sorted list.
 *
 * @see Season
 * @see Comparator
 */

internal class SeasonOrderComparator : Comparator<Season> {

    /**
     * Compares two [Season] objects based on their `order` property.
     *
     * @param a The first [Season] to compare.
     * @param b The second [Season] to compare.
     * @return A negative value if `a.order` is less than `b.order`,
     * a positive value if `a.order` is greater than `b.order`,
     * and 0 if they are equal.
     */
    override fun compare(a: Season?, b: Season?): Int {
        // A null season throws; null orders come first, so orders [2, null, 0] sort to [null, 0,
        // 2].
        return compareValues(a!!.order, b!!.order)

    }
}
