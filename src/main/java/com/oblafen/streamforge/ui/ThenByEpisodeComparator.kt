/*
 * Wraps another comparator and breaks its ties by episode number, counting a missing episode as 0.
 * For example, wrapping SeasonComparator sorts videos by season, then by episode.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioVideo
import kotlin.comparisons.compareValues

class ThenByEpisodeComparator(private val thenBy: Comparator<StremioVideo>) : Comparator<StremioVideo> {
    override fun compare(a: StremioVideo, b: StremioVideo): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.episode ?: 0, b.episode ?: 0)
    }
}
