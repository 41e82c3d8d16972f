/*
 * Renders the header of a lazy list: the media title, centred and cut to two lines with an
 * ellipsis. When the media is a series with a current episode, it adds a single dimmer line built
 * from the season, episode number and episode title.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.stremio.StremioVideo

internal class MediaTitleItem(
    private val mediaTitle: String,
    private val currentEpisode: StremioVideo?,
    private val mediaType: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Spacer(Modifier.height(14.dp))
        Text(
            text = mediaTitle,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The episode line appears only when mediaType is exactly "series" and currentEpisode is
        // not null; otherwise only the spacer and title are drawn.
        currentEpisode?.takeIf { mediaType == "series" }?.let { episode ->
            Spacer(Modifier.height(6.dp))
            // Separators go in only after earlier text, so season 2, episode 5 and title "Pilot"
            // give "S2 · E5  Pilot", and no season gives "E5  Pilot". With no numbers and a blank
            // title, the line is an empty string.
            val numbers = buildString {
                episode.season?.let { append("S$it") }
                episode.episode?.let {
                    if (isNotEmpty()) append(" · ")
                    append("E$it")
                }
                if (episode.title.isNotBlank()) {
                    if (isNotEmpty()) append("  ")
                    append(episode.title)
                }
            }
            Text(
                text = numbers,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White.copy(alpha = 0.78f),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
