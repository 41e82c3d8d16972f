/*
 * Renders one poster row entry by taking the meta item at the given index and passing it, with the
 * library objects, to PosterCard.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem

/** Item content of the poster row: one [PosterCard] per meta item. */
internal class PosterRowItem(
    private val items: List<StremioMetaItem>,
    private val library: LibraryManager,
    private val libraryState: LibraryState,
    private val onOpen: (StremioMetaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // Keyed on onOpen and the item, so PosterCard gets the same click lambda until either
        // changes.
        val onClick = remember(onOpen, m) { { onOpen(m) } }
        PosterCard(m, library, libraryState, onClick = onClick)
    }
}
