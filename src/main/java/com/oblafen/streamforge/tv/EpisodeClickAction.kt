/*
 * Wraps an episode callback and its video into a no-argument action that calls onEpisode(video).
 */
package com.oblafen.streamforge.tv

import com.oblafen.streamforge.stremio.StremioVideo

internal class EpisodeClickAction(private val onEpisode: (StremioVideo) -> Unit, private val video: StremioVideo) : () -> Unit {
    override fun invoke() {
        onEpisode(video)
    }
}
