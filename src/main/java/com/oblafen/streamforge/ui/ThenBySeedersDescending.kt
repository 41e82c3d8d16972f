/*
 * Adds a tiebreak to a wrapped comparator, ordering tied elements by StremioStream seeder count.
 * The wrapped comparator's nonzero result is returned first.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioStream

class ThenBySeedersDescending<T>(
    private val thisThenByDescending: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        first: T?,
        second: T?,
    ): Int {
        val previousCompare = thisThenByDescending.compare(first, second)
        if (previousCompare != 0) return previousCompare
        // Ties fall back to the higher seeder count first.
        return compareValues((second as StremioStream?)!!.seeders, (first as StremioStream?)!!.seeders)
    }
}
