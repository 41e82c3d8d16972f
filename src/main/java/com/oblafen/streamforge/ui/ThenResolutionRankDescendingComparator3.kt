/*
 * Lets previous decide first; only on a 0 result does a higher resolutionRank win, so tied streams
 * ranked 1 and 3 put the 3 first.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioStream

class ThenResolutionRankDescendingComparator3(
    private val previous: Comparator<StremioStream>
) : Comparator<StremioStream> {
    override fun compare(left: StremioStream, right: StremioStream): Int {
        val primary = previous.compare(left, right)
        return if (primary != 0) primary else compareValues(right.resolutionRank, left.resolutionRank)
    }
}
