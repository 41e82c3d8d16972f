/*
 * Adds a tiebreak to a wrapped comparator, ordering tied elements by StremioStream resolution
 * rank. Any nonzero result from the wrapped comparator wins.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioStream

class ThenByResolutionRankDescending<T>(
    private val thisThenByDescending: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        first: T?,
        second: T?,
    ): Int {
        val previousCompare = thisThenByDescending.compare(first, second)
        if (previousCompare != 0) return previousCompare
        // Ties fall back to the higher resolution rank first.
        return compareValues((second as StremioStream?)!!.resolutionRank, (first as StremioStream?)!!.resolutionRank)
    }
}
