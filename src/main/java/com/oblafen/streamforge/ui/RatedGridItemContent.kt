/*
 * Renders one rated grid card by its index. It looks up the saved title and passes the library,
 * the state and an open handler bound to that title on to RatedGridCard.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle

class RatedGridItemContent(
    private val items: List<SavedTitle>,
    private val library: LibraryManager,
    private val state: LibraryState,
    private val onOpen: (SavedTitle) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val saved: SavedTitle
        saved = items[index]
        // The handler is remembered per onOpen and saved pair, so the same OpenSavedTitle is
        // reused across recompositions until either one changes.
        RatedGridCard(
            saved = saved,
            library = library,
            state = state,
            onOpen = remember(onOpen, saved) { OpenSavedTitle(onOpen, saved) },
        )
    }
}
