/*
 * Sorts streams by resolutionRank from highest to lowest by handing compareValues the right stream
 * first.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioStream

class ResolutionRankDescendingComparator : Comparator<StremioStream> {
    override fun compare(left: StremioStream, right: StremioStream) =
        compareValues(right.resolutionRank, left.resolutionRank)
}
