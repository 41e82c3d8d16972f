/*
 * Draws the saved title at a lazy list index as a TvSavedCard. The shared library manager, library
 * state and open callback are passed through unchanged.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle

internal class TvSavedRowItemContent(
    private val items: List<SavedTitle>,
    private val libraryManager: LibraryManager,
    private val libraryState: LibraryState,
    private val onOpen: (SavedTitle) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items. The scope parameter is not used.
        val item = items[index]
        TvSavedCard(
            item = item,
            libraryManager = libraryManager,
            libraryState = libraryState,
            onOpen = onOpen,
        )
    }
}
