/*
 * Renders a season label from the shared season state, plus the count of the episodes it was
 * given.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.oblafen.streamforge.stremio.StremioVideo

internal class SeasonLabel(
    private val episodes: List<StremioVideo>,
    private val seasonState: MutableIntState,
) {
    @Composable
    fun RowScope.Content() {
        // Season 0 reads as specials. With 3 episodes, season 0 gives "Specials (3)" and season 2
        // gives "Season 2 (3)".
        Text(
            if (seasonState.intValue == 0) "Specials (${episodes.size})"
            else "Season ${seasonState.intValue} (${episodes.size})"
        )
    }
}
