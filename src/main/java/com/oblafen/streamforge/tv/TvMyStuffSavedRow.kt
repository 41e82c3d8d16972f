/*
 * Fills one lazy list item with a TvSavedRow headed "Saved" that shows the favorites list. It
 * passes on the library manager and library state, and an open callback that receives the chosen
 * SavedTitle.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle

internal class TvMyStuffSavedRow(
    private val favorites: List<SavedTitle>,
    private val libraryManager: LibraryManager,
    private val libraryState: LibraryState,
    private val onOpen: (SavedTitle) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TvSavedRow("Saved", favorites, libraryManager, libraryState, onOpen)
    }
}
