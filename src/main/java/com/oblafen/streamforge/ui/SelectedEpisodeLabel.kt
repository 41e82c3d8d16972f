/*
 * Renders a one-line label that shows the selected episode's title after a fixed prefix.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.oblafen.streamforge.stremio.StremioVideo

internal class SelectedEpisodeLabel(private val selected: StremioVideo) {
    @Composable
    fun RowScope.Content() {
        // Long titles end in an ellipsis rather than wrapping past one line.
        Text(
            "This episode · ${selected.title}",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
