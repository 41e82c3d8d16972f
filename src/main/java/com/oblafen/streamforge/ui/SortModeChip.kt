/*
 * Renders one sort-mode filter chip for a lazy-list index and serves as an item content lambda.
 * The chip is selected when the mode at that index equals the collection's current sort mode.
 * Clicking it runs a SortModeSelection built from the library, the collection and that mode.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblafen.streamforge.library.CollectionSortMode
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.TitleCollection

class SortModeChip(
    private val items: List<CollectionSortMode>,
    private val collection: TitleCollection,
    private val library: LibraryManager,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val mode = items[index]
        val selected = collection.sortMode == mode
        // Keyed on library, collection and mode, so the click handler is rebuilt only when one of
        // these changes and not on every recomposition.
        val onClick = remember(library, collection, mode) {
            SortModeSelection(library, collection, mode)
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { SortModeLabel(mode) },
        )
    }
}
