/*
 * Checkbox callback that adds the video id to the picked set when checked and removes it
 * otherwise; a new set is assigned so readers of the state see the change.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.stremio.StremioVideo

internal data class EpisodeCheckChangeAction(
    val video: StremioVideo,
    val episodePickSelection: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        episodePickSelection.value = if (checked) {
            episodePickSelection.value + video.id
        } else {
            episodePickSelection.value - video.id
        }
    }
}
