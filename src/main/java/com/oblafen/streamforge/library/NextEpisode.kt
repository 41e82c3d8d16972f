/*
 * Picks the next released episode, ordered by season then episode with missing numbers treated as
 * 0. An unmatched current id yields the first released episode, and the last episode yields null.
 */
package com.oblafen.streamforge.library

import com.oblafen.streamforge.stremio.StremioVideo
import java.time.LocalDate

object NextEpisode {
    fun after(
        episodes: List<StremioVideo>,
        currentVideoId: String?,
        asOf: LocalDate = LocalDate.now(),
    ): StremioVideo? {
        val released = EpisodeRelease.released(episodes, asOf).sortedWith(
            compareBy<StremioVideo>({ it.season ?: 0 }, { it.episode ?: 0 }),
        )
        if (released.isEmpty()) return null
        val currentIndex = released.indexOfFirst { it.id == currentVideoId }
        return if (currentIndex < 0) released.firstOrNull() else released.getOrNull(currentIndex + 1)
    }
}
