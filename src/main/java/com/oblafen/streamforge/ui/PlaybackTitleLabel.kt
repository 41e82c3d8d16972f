/*
 * Shows one accent-coloured line that joins the media title, optional episode details and the
 * formatted playback position with bullet separators.
 */
package com.oblafen.streamforge.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.oblafen.streamforge.stremio.StremioVideo

@Composable
internal fun PlaybackTitleLabel(
    mediaTitle: String,
    currentEpisode: StremioVideo?,
    positionMs: Long,
) {
    Text(
        (
            buildString {
                append(mediaTitle)
                if (currentEpisode != null) {
                    append(" • ")
                    // For season 2, episode 5 titled Pilot this adds " • S2E5 • Pilot"; a null
                    // season or episode number is skipped, and a blank title adds nothing.
                    currentEpisode.season?.let { append("S$it") }
                    currentEpisode.episode?.let { append("E$it") }
                    if (currentEpisode.title.isNotBlank()) {
                        append(" • ${currentEpisode.title}")
                    }
                }
                append(" • ${formatPlaybackTime(positionMs)}")
            }
        ),
        color = Accent,
    )
}
