/*
 * Row-click toggle that flips the checked state captured at creation: it removes the id if it was
 * picked and adds it otherwise, assigning a new set.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.stremio.StremioVideo

internal data class EpisodeRowClickAction(
    val checked: Boolean,
    val video: StremioVideo,
    val episodePickSelection: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        episodePickSelection.value = if (checked) {
            episodePickSelection.value - video.id
        } else {
            episodePickSelection.value + video.id
        }
    }
}
