/*
 * Renders the card for one meta row position. It looks up the item at index, which throws for an
 * index outside items, and passes it to TvMetaCard with the library manager, library state and
 * open callback.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem

internal class TvMetaRowItemContent(
    private val items: List<StremioMetaItem>,
    private val libraryManager: LibraryManager,
    private val libraryState: LibraryState,
    private val onOpen: (StremioMetaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        TvMetaCard(item, libraryManager, libraryState, onOpen)
    }
}
