/*
 * Draws one selectable episode row for a lazy list, made of a checkbox and a label built from the
 * video's season, episode and title. Selection is a shared state holding a set of video ids, and
 * the row is checked when its video's id is in that set. Both the row click and the checkbox pass
 * the video and that state to their action classes.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.stremio.StremioVideo

class EpisodeItem(
    private val items: List<Any>,
    private val episodeSelectionDelegate: MutableState<Set<String>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Scope change sits in bits 0x6: when the caller left them unset, ask the composer and
        // mark changed (0x4) or same (0x2). The index uses 0x30 the same way.
        if (dirty and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (dirty and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Redrawing is skipped only when both fields read as unchanged and the composer allows
        // skipping.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Each item must be a StremioVideo, or this cast throws.
        val video = items[index] as StremioVideo

        val isSelected = episodeSelectionDelegate.value.contains(video.id)
        val content: @Composable () -> Unit = { Row(
            Modifier.fillMaxWidth().clickable(onClick = EpisodeRowClickAction(isSelected, video, episodeSelectionDelegate)).padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {

            Checkbox(checked = isSelected, onCheckedChange = EpisodeCheckChangeAction(video, episodeSelectionDelegate))
            // Season 2, episode 5 and title Pilot give "S2E5 · Pilot". With neither number the
            // label is just the title, because the separator follows only a non-empty prefix.
            val label = buildString {
                if (video.season != null) append("S${video.season}")
                if (video.episode != null) append("E${video.episode}")
                if (isNotEmpty()) append(" · ")
                append(video.title)
            }
            Text(text = label, maxLines = 2, overflow = TextOverflow.Ellipsis)
        } }
        (content as ComposableLambda).invoke(composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
