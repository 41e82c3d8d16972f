/*
 * Orders videos by episode number ascending, treating a missing episode as 0, so it ties with
 * episode 0.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioVideo
import kotlin.comparisons.compareValues

class EpisodeComparator : Comparator<StremioVideo> {
    override fun compare(a: StremioVideo, b: StremioVideo) = compareValues(a.episode ?: 0, b.episode ?: 0)
}
