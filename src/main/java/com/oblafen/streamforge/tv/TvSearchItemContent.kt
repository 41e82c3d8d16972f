/*
 * Renders one search result as a TV poster card in a lazy grid: the entry at the given index is
 * read as a StremioMetaItem, and its artwork, title, year, favorite and watched flags and rating
 * all go to TvPosterCard.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem

class TvSearchItemContent(
    val items: List<Any?>,
    val libraryState: LibraryState,
    val libraryManager: LibraryManager,
    val onOpen: Function1<StremioMetaItem, Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An entry at this index that is not a StremioMetaItem throws ClassCastException.
        val item = items[index] as StremioMetaItem
        val poster = item.poster ?: item.background
        val name = item.name
        val releaseInfo = item.year
        val favorite = libraryState.favorites.any { it.id == item.id && it.type == item.type }
        // Watched tokens are keyed "type:id", so type "series" with id "x1" is looked up as
        // "series:x1".
        val watched = libraryState.watchedTokens.contains("${item.type}:${item.id}")
        val rating = libraryManager.ratingFor(item.id, item.type)
        val savedTitle = item.toSavedTitle()
        val state = libraryState
        val manager = libraryManager
        // Remembered so the click lambda keeps its identity until onOpen or item changes.
        val onClick = remember(onOpen, item) { { onOpen.invoke(item) } }
        val modifier = Modifier.fillMaxWidth()
        TvPosterCard(
            poster,
            name,
            releaseInfo,
            0.0f,
            favorite,
            watched,
            rating,
            savedTitle,
            manager,
            state,
            onClick,
            modifier,
        )
    }
}
