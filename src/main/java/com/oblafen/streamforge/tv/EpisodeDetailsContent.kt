/*
 * Renders one lazy-list item that describes a selected episode: a bold heading with season,
 * episode and title, then the episode summary, then a button that calls onClearEpisode.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.stremio.StremioVideo

internal class EpisodeDetailsContent(
    private val video: StremioVideo,
    private val onClearEpisode: () -> Unit
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // A null or blank overview falls back to the placeholder text, so the summary line is
        // never empty.
        val detail = video.overview?.takeIf(
            String::isNotBlank
        ) ?: "No episode summary available."
        // A missing season or episode number shows as "?", so season 2 with no episode gives "S2
        // E?  title".
        Text(
            text = "S${this.video.season ?: "?"} E${this.video.episode ?: "?"}  ${this.video.title}",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(
            modifier = Modifier.height(6.dp)
        )
        Text(
            text = detail,
            color = com.oblafen.streamforge.tv.TvMuted,
            fontSize = 16.sp
        )
        Spacer(
            modifier = Modifier.height(12.dp)
        )
        // The button passes onClearEpisode straight through, so the caller decides what clearing
        // the episode does.
        Button(
            onClick = onClearEpisode,
            colors = tvButtonColors
        ) {
            TvClearEpisodeLabel()
        }
    }
}
