/*
 * Renders a button that shows whether episode tracking is on and, on click, asks LibraryManager to
 * store the inverted flag.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState

internal class TvSettingsTrackingToggle(val libraryManager: LibraryManager, val library: State<LibraryState>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val onClick = remember(libraryManager, library) {
            {
                // Reads the state when the button is clicked rather than when it is composed, so
                // the toggle inverts the latest value.
                libraryManager.setEpisodeTrackingEnabled(!library.value.episodeTrackingEnabled)
            }
        }
        Button(onClick) {
            Text("Episode tracking: ${if (library.value.episodeTrackingEnabled) "On" else "Off"}")
        }
    }
}
