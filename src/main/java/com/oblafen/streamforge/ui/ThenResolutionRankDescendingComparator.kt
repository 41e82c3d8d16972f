/*
 * Adds a tie-break to previous: only when it returns 0 does resolutionRank decide, highest first,
 * so with tied streams ranked 3 and 5 the 5 sorts first.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioStream

class ThenResolutionRankDescendingComparator(
    private val previous: Comparator<StremioStream>
) : Comparator<StremioStream> {
    override fun compare(left: StremioStream, right: StremioStream): Int {
        val primary = previous.compare(left, right)
        return if (primary != 0) primary else compareValues(right.resolutionRank, left.resolutionRank)
    }
}
