/*
 * Animates the list back to its first item from a coroutine.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
