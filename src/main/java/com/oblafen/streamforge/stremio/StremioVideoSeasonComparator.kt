/*
 * orders videos by season ascending, treating a missing season as 0.
 */
package com.oblafen.streamforge.stremio

class StremioVideoSeasonComparator : Comparator<StremioVideo> {
    override fun compare(o1: StremioVideo, o2: StremioVideo): Int =
        compareValues(o1.season ?: 0, o2.season ?: 0)
}
