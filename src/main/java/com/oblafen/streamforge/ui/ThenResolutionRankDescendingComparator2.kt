/*
 * Chains onto previous, which wins whenever it returns nonzero; ties fall to resolutionRank
 * descending, so ranks 2 and 4 put the 4 first.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioStream

class ThenResolutionRankDescendingComparator2(
    private val previous: Comparator<StremioStream>
) : Comparator<StremioStream> {
    override fun compare(left: StremioStream, right: StremioStream): Int {
        val primary = previous.compare(left, right)
        return if (primary != 0) primary else compareValues(right.resolutionRank, left.resolutionRank)
    }
}
