/*
 * Renders one grid cell for a catalog item as a TvPosterCard. The class captures the items,
 * library state, manager and open callback once, and invoke runs for each cell index. Each
 * composition reads the favorite, watched and rating flags from the library.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem

internal class TvDiscoverGridItem(
    private val items: List<StremioMetaItem>,
    private val libraryState: LibraryState,
    private val libraryManager: LibraryManager,
    private val onOpen: (StremioMetaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        TvPosterCard(
            imageUrl = item.poster ?: item.background,
            title = item.name,
            subtitle = item.year,
            progress = 0f,
            isFavorite = libraryState.favorites.any { fav ->
                fav.id == item.id && fav.type == item.type
            },
            isWatched = item.type + ":" + item.id in libraryState.watchedTokens,
            userRating = libraryManager.ratingFor(item.id, item.type),
            item = toSavedTitle(item),
            manager = libraryManager,
            state = libraryState,
            onClick = remember(onOpen, item) { { onOpen(item) } },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
