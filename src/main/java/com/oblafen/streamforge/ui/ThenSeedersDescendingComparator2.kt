/*
 * Lets previous decide first; only on a 0 result does the stream with more seeders win, so 5
 * against 20 puts the 20 first.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioStream

class ThenSeedersDescendingComparator2(
    private val previous: Comparator<StremioStream>
) : Comparator<StremioStream> {
    override fun compare(left: StremioStream, right: StremioStream): Int {
        val primary = previous.compare(left, right)
        return if (primary != 0) primary else compareValues(right.seeders, left.seeders)
    }
}
