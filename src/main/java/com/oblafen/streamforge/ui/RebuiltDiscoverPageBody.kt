/*
 * Lays out the Discover screen as one scrolling list: a search item, a toolbar, an optional filter
 * panel, a status row, the results as rows of three poster cards, and then a loading, pending or
 * empty item. Every value and callback comes in as a parameter and is passed on to the item
 * builders, so the list keeps no state of its own. The shared listState and scope go to the
 * toolbar and filter items along with the change callbacks. The closing item is chosen from state,
 * sessionItems, browseSource and isSearching.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.discover.DiscoverFeed
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.stremio.StremioAddon
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioCatalog
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BoxScope.RebuiltDiscoverPageBody(
    listState: LazyListState,
    search: String,
    client: StremioClient,
    keyboard: SoftwareKeyboardController?,
    onSearchChange: (String) -> Unit,
    selectedGenre: String,
    selectedDecade: String,
    selectedCatalogKey: String?,
    allCatalogKey: String,
    isSearching: Boolean,
    onStartNewSession: () -> Unit,
    scope: CoroutineScope,
    selectedType: String,
    selectedCatalog: Triple<StremioAddon, StremioCatalog, String>?,
    onGenreChange: (String) -> Unit,
    onDecadeChange: (String) -> Unit,
    onCatalogKeyChange: (String?) -> Unit,
    onTypeChange: (String) -> Unit,
    catalogOptions: List<Triple<StremioAddon, StremioCatalog, String>>,
    genres: List<String>,
    decades: List<String>,
    displayedItems: List<StremioMetaItem>,
    library: LibraryManager,
    onOpenDetails: (StremioMetaItem) -> Unit,
    state: StremioBrowserState,
    sessionItems: List<StremioMetaItem>,
    browseSource: List<StremioMetaItem>,
    filtersOpen: MutableState<Boolean>,
) {
    // Three posters per row; short rows are padded with spacers below.
    val posterRows = displayedItems.chunked(3)
    // The 88dp bottom padding adds empty space after the last item, and the 14dp spacing applies
    // between every item, the header items included.
    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(bottom = 88.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        item {
            with(RebuiltDiscoverSearchItem(search, client, keyboard, onSearchChange)) { invoke() }
        }
        item {
            DiscoverToolbarItem(selectedGenre, selectedDecade, selectedCatalogKey, allCatalogKey, isSearching, onStartNewSession, scope, listState, client, selectedType, selectedCatalog, onGenreChange, onDecadeChange, onCatalogKeyChange, filtersOpen)
        }
        // The toolbar also receives filtersOpen, so a change to its value adds or removes the
        // filter item.
        if (filtersOpen.value) {
            item {
                DiscoverFiltersItem(selectedType, onTypeChange, onCatalogKeyChange, onGenreChange, onDecadeChange, onStartNewSession, scope, listState, selectedCatalogKey, allCatalogKey, selectedCatalog, catalogOptions, selectedGenre, genres, selectedDecade, decades)(this)
            }
        }
        item {
            statusRow(isSearching, selectedGenre, selectedDecade, selectedType)
        }
        // Each row's key joins its items' media keys, so items a, b and c give "a|b|c". The keys
        // need to be distinct across rows.
        items(
            count = posterRows.size,
            key = { index -> posterRows[index].joinToString("|") { it.mediaKey() } },
            contentType = { null },
        ) { rowIndex ->
            val row = posterRows[rowIndex]
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { item ->
                    val libraryState = library.state.value
                    RebuiltPosterCard(
                        item = item,
                        libraryManager = library,
                        libraryState = libraryState,
                        modifier = Modifier.weight(1f),
                        onClick = { onOpenDetails(item) },
                    )
                }
                // With 7 items, chunked(3) gives rows of 3, 3 and 1. The last row gets 2 weighted
                // spacers, so its poster stays one third wide.
                repeat(3 - row.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        // This loading row shows only below results that are already on screen. An empty list
        // falls through to the checks below instead.
        if (state.isLoading && displayedItems.isNotEmpty()) {
            item { rebuiltDiscoverLoading() }
        }
        // The feed counts as pending while not searching with no session items and the catalog is
        // loading, has nothing yet, or has more pages and fewer items than PREFETCH_TARGET.
        val discoverPending = !isSearching && sessionItems.isEmpty() &&
            (state.isLoading || browseSource.isEmpty() || (state.catalogHasMore && browseSource.size < DiscoverFeed.PREFETCH_TARGET))
        // An empty list shows the pending placeholder while the feed is pending and the empty
        // state otherwise.
        if (displayedItems.isEmpty() && discoverPending) {
            item { rebuiltDiscoverPendingPlaceholder() }
        } else if (displayedItems.isEmpty()) {
            item {
                emptyState(state)
            }
        }
    }
}
