/*
 * Orders streams by the cacheRank of each one's cacheStatus, ascending, so the lower rank sorts
 * first.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioStream

class CacheRankComparator : Comparator<StremioStream> {
    override fun compare(left: StremioStream, right: StremioStream) =
        compareValues(cacheRank(left.cacheStatus), cacheRank(right.cacheStatus))
}
