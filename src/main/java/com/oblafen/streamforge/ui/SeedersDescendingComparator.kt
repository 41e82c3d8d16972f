/*
 * Sorts streams by seeders from most to fewest by handing compareValues the right stream first.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioStream

class SeedersDescendingComparator : Comparator<StremioStream> {
    override fun compare(left: StremioStream, right: StremioStream) =
        compareValues(right.seeders, left.seeders)
}
