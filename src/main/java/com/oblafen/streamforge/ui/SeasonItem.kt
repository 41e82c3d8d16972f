/*
 * Draws one season of a lazy list as a full-width text button. Its label shows the season number
 * and how many videos in the shared list belong to that season. Clicking calls SeasonButtonClick
 * with the video state, season, app, title, library state and dismiss callback.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioVideo

class SeasonItem(
    private val items: List<Any>,
    private val app: StreamForgeApp,
    private val title: SavedTitle,
    private val libraryState: LibraryState,
    private val onDismiss: () -> Unit,
    private val videosDelegate: MutableState<List<StremioVideo>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be an Int season number, or this cast throws.
        val season = items[index] as Int

        // Videos without a season number count as season 0
        val seasonEpisodeCount = videosDelegate.value.count { (it.season ?: 0) == season }
        TextButton(onClick = { SeasonButtonClick(videosDelegate, season, app, title, libraryState, onDismiss) }, modifier = Modifier.fillMaxWidth()) {
            SeasonButtonLabel(season, seasonEpisodeCount)
        }
    }
}
