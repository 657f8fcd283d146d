package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.model.auto.ShowEpisode

/**
 * A comparator that sorts [ShowEpisode] objects based on their [ShowEpisode.order] property.
 *
 * This comparator is used when creating the episode media items.
 * Episodes with lower [ShowEpisode.order] values will appear first in the sorted list.
 *
 * @see ShowEpisode
 * @see Comparator
 */
internal class EpisodeOrderComparator : Comparator<ShowEpisode> {

    /**
     * Compares two [ShowEpisode] objects based on their `order` property.
     *
     * @param a The first [ShowEpisode] to compare.
     * @param b The second [ShowEpisode] to compare.
     * @return A negative value if `a.order` is less than `b.order`,
     * a positive value if `a.order` is greater than `b.order`,
     * and 0 if they are equal.
     */
    override fun compare(a: ShowEpisode?, b: ShowEpisode?): Int {
        // Both arguments must be non-null, and a null episode throws. A null order sorts before
        // any non-null one, so [3, null, 1] sorts to [null, 1, 3].
        return compareValues(a!!.order, b!!.order)
    }
}
