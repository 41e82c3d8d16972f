/*
 * Orders videos by season number ascending, counting a missing season as 0.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioVideo
import kotlin.comparisons.compareValues

class SeasonComparator : Comparator<StremioVideo> {
    override fun compare(a: StremioVideo, b: StremioVideo) = compareValues(a.season ?: 0, b.season ?: 0)
}
