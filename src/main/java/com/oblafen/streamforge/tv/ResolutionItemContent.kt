/*
 * Renders the resolution filter chip at one index of a lazy list. The chip is marked selected when
 * the shared state holds that same filter, and a remembered ResolutionSelectAction handles its
 * clicks.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblafen.streamforge.library.LibraryManager

class ResolutionItemContent(
    private val items: List<TvResolutionFilter>,
    private val resolutionState: MutableState<TvResolutionFilter>,
    private val libraryManager: LibraryManager
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val filter = items[index]
        val name = filter.label
        // This uses identity comparison (===), so only the exact instance held in resolutionState
        // marks the chip as selected.
        val selected = this.resolutionState.value === filter
        val onClick = remember(
            this.resolutionState,
            filter,
            this.libraryManager
        ) {
            ResolutionSelectAction(
                filter,
                this.libraryManager,
                this.resolutionState
            )
        }
        TvFilterChip(name, selected, onClick)
    }
}
