/*
 * Renders a button that toggles episode notifications through the library manager, with its label
 * drawn by TvSettingsNotificationsLabel from the same library state.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState

internal class TvSettingsEpisodeAlertsButton (
    private val libraryManager: LibraryManager,
    private val libraryDelegate: State<LibraryState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Button(
            onClick = {
                libraryManager.setEpisodeNotificationsEnabled(!tvSettingsLibrary(libraryDelegate).episodeNotificationsEnabled)
            },
            content = { TvSettingsNotificationsLabel(libraryDelegate)(this) },
        )
    }
}
