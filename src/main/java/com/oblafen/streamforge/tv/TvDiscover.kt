/*
 * Drives the TV Discover screen from StremioClient's state flow. Effects keyed on type, catalog
 * and add-on count load a catalog into the client. DiscoverFeed folds the client's browse source
 * into a session list, using a per-session random seed, and a scroll observer asks for more pages.
 * The grid shows that list filtered by genre under a full-width header. One picker state holds the
 * open picker's name or null, and changing type or catalog resets the genre and starts a fresh
 * session.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.discover.DiscoverFeed
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlin.random.Random
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Discover: the header (refresh, Type, Catalog and Genre pickers) over a grid of the chosen catalog, all the
 * type's catalogs by default, mixed as the phone's Discover does (DiscoverFeed) and stable until refreshed. The
 * next page loads when the grid comes within 6 titles of its end; an empty catalog says so.
 */
@Composable
fun TvDiscover(
    stremio: StremioClient,
    libraryManager: LibraryManager,
    library: LibraryState,
    onSelect: (StremioMetaItem) -> Unit,
) {
    // The state is kept as a State object so the helper composables can read its latest value.
    val state = stremio.state.collectAsState()
    val scope = rememberCoroutineScope()
    val gridState = rememberLazyGridState()
    val selectedType = remember { mutableStateOf("movie") }
    // This is recomputed every composition, so it always matches the current type.
    val allCatalogKey = DiscoverFeed.allCatalogKey(selectedType.value)
    // Remembered once, so the type picker must set it itself to the new type's key.
    val selectedCatalogKey = remember { mutableStateOf(allCatalogKey) }
    val selectedGenre = remember { mutableStateOf(DiscoverFeed.ALL_GENRES) }
    val sessionItems = remember { mutableStateOf(emptyList<StremioMetaItem>()) }
    val sessionSeed = remember { mutableIntStateOf(Random.nextInt()) }
    // Holds "type", "catalog", "genre" or null for no picker open.
    val picker = remember { mutableStateOf<String?>(null) }
    val requestedAtSourceSize = remember { mutableIntStateOf(-1) }
    // Only unpaused add-ons' catalogs of the chosen type are included. Each is paired with its
    // add-on and the client's combined key, which is used both for selection and in the picker.
    val catalogs = state.value.addons.filter { !it.paused }.flatMap { addon ->
        addon.catalogs.filter { it.type == selectedType.value }.map { Triple(addon, it, stremio.combinedCatalogKey(addon to it)) }
    }
    // This is null when all catalogs are selected or when the chosen key is no longer offered, for
    // example after its add-on was paused.
    val selectedCatalog = catalogs.firstOrNull { it.third == selectedCatalogKey.value }
    val browseSource = DiscoverFeed.browseSource(state.value, selectedType.value)

    // Loads the chosen catalog unless the client already shows it (coming back from a title's details).
    LaunchedEffect(selectedType.value, selectedCatalogKey.value, state.value.addons.size) {
        // The effect reads the flow's current value instead of the composed one. Keying on
        // addons.size makes a change in add-on count re-run the load.
        val current = stremio.state.value
        val showing = if (selectedCatalogKey.value == allCatalogKey) current.combinedCatalogType == selectedType.value
        else current.combinedCatalogType == null && current.activeCatalog == selectedCatalog?.second
        // A view already holding items is not reloaded; an empty list is loaded again.
        if (showing && current.catalogItems.isNotEmpty()) return@LaunchedEffect
        // When the chosen catalog is no longer found, nothing is loaded.
        if (selectedCatalogKey.value == allCatalogKey) stremio.loadCombinedCatalog(selectedType.value)
        else selectedCatalog?.let { (addon, catalog, _) -> stremio.loadCatalog(addon, catalog) }
    }
    // This re-runs when the source or loading flag changes. A null result leaves the session list
    // as it is.
    LaunchedEffect(browseSource, state.value.isLoading) {
        DiscoverFeed.nextSessionItems(
            browseSource, sessionItems.value, sessionSeed.intValue, emptySet(), emptySet(),
            state.value.catalogHasMore, state.value.isLoading, isSearching = false,
        )?.let { sessionItems.value = it }
    }
    LaunchedEffect(gridState, browseSource.size) {
        // Emits the last visible index and the total count, deduplicated so small scrolls within
        // the same pair don't trigger again. The flow restarts when the source size changes.
        snapshotFlow { (gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to gridState.layoutInfo.totalItemsCount }
            .distinctUntilChanged()
            .collect(TvDiscoverLoadMoreCollector<Unit>(browseSource, stremio, state, requestedAtSourceSize))
    }
    // The genre filter applies on top of the session list; decades and search are fixed to all and
    // off.
    val shown = DiscoverFeed.displayedItems(sessionItems.value, emptyList(), selectedGenre.value, DiscoverFeed.ALL_DECADES, selectedType.value, isSearching = false)
    val header = TvDiscoverHeader(allCatalogKey, stremio, selectedCatalog, scope, gridState, selectedGenre, sessionItems, sessionSeed, selectedCatalogKey, selectedType, state, picker)
    val emptyState = TvDiscoverEmptyState(browseSource, state, sessionItems)
    val card = TvDiscoverGridItem(shown, library, libraryManager, onSelect)
    Box(Modifier.fillMaxSize()) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(36.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The header spans the full five-column line.
            item(span = { GridItemSpan(maxLineSpan) }) { with(header) { Render() } }
            // The empty state also takes a full line and shows only when no cards are shown.
            if (shown.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { emptyState(this) }
            items(shown.size) { index -> card(this, index) }
        }
        when (picker.value) {
            "type" -> TvOptionPicker("Type", listOf("movie" to "Movies", "series" to "Series"), selectedType.value, { type ->
                if (type == selectedType.value) return@TvOptionPicker
                // The catalog key is reset through DiscoverFeed for the new type, because
                // allCatalogKey still holds the old type's key here.
                selectedType.value = type
                selectedCatalogKey.value = DiscoverFeed.allCatalogKey(type)
                selectedGenre.value = DiscoverFeed.ALL_GENRES
                // A fresh session keeps the old type's titles out of the new mix.
                startFreshSession(sessionItems, sessionSeed)
            }) { picker.value = null }
            "catalog" -> TvOptionPicker(
                "Catalog",
                listOf(allCatalogKey to "All catalogs") + catalogs.map { (addon, catalog, key) -> key to "${catalog.name} · ${addon.name}" },
                selectedCatalogKey.value,
                { key ->
                    if (key == selectedCatalogKey.value) return@TvOptionPicker
                    // Picking a catalog resets the genre, since the old genre may not exist in the
                    // new source.
                    selectedCatalogKey.value = key
                    selectedGenre.value = DiscoverFeed.ALL_GENRES
                    startFreshSession(sessionItems, sessionSeed)
                },
            ) { picker.value = null }
            "genre" -> TvOptionPicker(
                "Genre",
                (listOf(DiscoverFeed.ALL_GENRES) + DiscoverFeed.genres(browseSource)).map { it to it },
                selectedGenre.value,
                { selectedGenre.value = it },
            ) { picker.value = null }
        }
    }
}

/** Starts a new Discover session: the mix is built again, with a new seed, from what the catalog loads. */
internal fun startFreshSession(sessionItems: MutableState<List<StremioMetaItem>>, sessionSeed: MutableIntState) {
    // Clearing the list lets nextSessionItems build from scratch, and the new seed gives a
    // different mix. Both writes go to remembered state, so the screen recomposes.
    sessionItems.value = emptyList()
    sessionSeed.intValue = Random.nextInt()
}
