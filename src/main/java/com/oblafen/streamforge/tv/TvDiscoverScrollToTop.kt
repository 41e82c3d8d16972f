/*
 * Scrolls the grid to its first item, discarding any exception the scroll throws.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollToTop(gridState: LazyGridState) {
    runCatching { gridState.scrollToItem(index = 0) }
}
