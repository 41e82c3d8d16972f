/*
 * Adds a tie-break to previous: only when it returns 0 do seeders decide, most first, so 10
 * against 40 puts the 40 first.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioStream

class ThenSeedersDescendingComparator(
    private val previous: Comparator<StremioStream>
) : Comparator<StremioStream> {
    override fun compare(left: StremioStream, right: StremioStream): Int {
        val primary = previous.compare(left, right)
        return if (primary != 0) primary else compareValues(right.seeders, left.seeders)
    }
}
