/*
 * Fills one lazy list item with a TvSavedRow headed "Watched" that shows the watched titles. It
 * passes on the library manager and library state, and an open callback that receives the chosen
 * SavedTitle.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle

internal class TvMyStuffWatchedRow(
    private val watched: List<SavedTitle>,
    private val libraryManager: LibraryManager,
    private val libraryState: LibraryState,
    private val onOpen: (SavedTitle) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TvSavedRow("Watched", watched, libraryManager, libraryState, onOpen)
    }
}
