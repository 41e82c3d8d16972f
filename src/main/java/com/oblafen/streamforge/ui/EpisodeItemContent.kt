/*
 * Renders one episode row of a lazy list as a checkbox and a two-line label. Clicking the row or
 * the checkbox updates the same picked-id set through separate callback objects, so the selection
 * lives only in episodePickSelection.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.stremio.StremioVideo

internal data class EpisodeItemContent(
    val items: List<Any?>,
    val episodePickSelection: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every item reaching this content must be a StremioVideo; any other type makes the cast
        // throw.
        val video = items[i] as StremioVideo
        val checked = episodePickSelection.value.contains(video.id)
        // Also keyed on checked, because the click action inverts the state it captured; a stale
        // instance would repeat the old toggle.
        val onRowClick = remember(checked, video) {
            EpisodeRowClickAction(checked, video, episodePickSelection)
        }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onRowClick).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only video is a key here, since the checkbox passes the new state in.
            val onCheckedChange = remember(video) {
                EpisodeCheckChangeAction(video, episodePickSelection)
            }
            Checkbox(checked, onCheckedChange)
            // Label like "S1E2 · Title"; the prefix is left out when season and episode are unknown.
            val label = StringBuilder()
            video.season?.let { season ->
                label.append("S$season")
            }
            video.episode?.let { episode ->
                label.append("E$episode")
            }
            // For example, season 1, episode 2 and title Pilot give "S1E2 · Pilot"; with neither
            // number known the label is just "Pilot".
            if (label.length > 0) {
                label.append(" · ")
            }
            label.append(video.title)
            Text(label.toString(), overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }
}
