/*
 * Renders the Discover page and the helpers it uses: a feed built from one chosen catalog or from
 * all catalogs of a type, a search view, and a full grid of titles. RebuiltDiscoverPage starts the
 * loads through StremioClient and rebuilds the feed through DiscoverFeed whenever the browser
 * state changes. It then passes what it has worked out to RebuiltDiscoverPageBody, which draws the
 * page. A search starts an AI request through runAiDiscover. Each AI request records the query it
 * was made for, so a reply that arrives late cannot replace the results of a newer search.
 * Scrolling loads more pages, and the page can scroll back to a saved position once items exist.
 */
package com.oblafen.streamforge.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.ai.AiAssistantStore
import com.oblafen.streamforge.ai.AiCatalogMatcher
import com.oblafen.streamforge.ai.AiRecommendationClient
import com.oblafen.streamforge.discover.DiscoverFeed
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioAddon
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioCatalog
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The Discover page: the chosen catalog (all of a type's catalogs, or one) mixed into a session,
 * filtered by genre and decade, paged as it scrolls; a search shows the add-ons' results with the
 * AI's matches for the same words. The all-titles grid replaces it while it is open.
 */
@Composable
internal fun RebuiltDiscoverPage(
    modifier: Modifier,
    state: StremioBrowserState,
    stremio: StremioClient,
    library: LibraryManager,
    search: String,
    setSearch: (String) -> Unit,
    selectedType: String,
    setSelectedType: (String) -> Unit,
    selectedGenre: String,
    setSelectedGenre: (String) -> Unit,
    selectedDecade: String,
    setSelectedDecade: (String) -> Unit,
    selectedCatalogKey: String?,
    setSelectedCatalogKey: (String?) -> Unit,
    shuffleSeed: Int,
    sessionItems: List<StremioMetaItem>,
    onSessionItemsChange: (List<StremioMetaItem>) -> Unit,
    onStartFreshSession: () -> Unit,
    listState: LazyListState,
    restoreIndex: Int,
    restoreOffset: Int,
    restorePending: Boolean,
    onRestoreComplete: () -> Unit,
    onOpenItem: (StremioMetaItem) -> Unit,
) {
    // The library state is read before the early return, so the full grid of titles gets it as
    // well.
    val libraryState by library.state.collectAsState()
    // While the full grid is open, it takes the place of the whole feed, and none of the effects
    // below run.
    if (state.browseAllType != null) {
        AllTitlesPage(modifier, state, stremio, library, libraryState)
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // A query that is only whitespace counts as not searching.
    val isSearching = state.searchQuery.isNotBlank()
    // This key stands for "every catalog of the type". refreshDiscoverMix compares the selected
    // key with it to decide whether to drop the single catalog.
    val allCatalogKey = DiscoverFeed.allCatalogKey(selectedType)
    // Paused add-ons are left out. Each option pairs an add-on with one of its catalogs of the
    // selected type, plus a key in the form "manifestUrl|type|id". For example, catalog "top" of
    // type movie on add-on A gets the key "A|movie|top".
    val catalogOptions = state.addons.filter { !it.paused }.flatMap { addon ->
        addon.catalogs.filter { it.type == selectedType }.map { Triple(addon, it, "${addon.manifestUrl}|${it.type}|${it.id}") }
    }
    // Any key that matches no option gives null, and a null here means the combined catalog is
    // loaded. That covers the "all" key, a null key, and a catalog whose add-on is paused or gone.
    val selectedCatalog = catalogOptions.firstOrNull { it.third == selectedCatalogKey }
    val browseSource = DiscoverFeed.browseSource(state, selectedType)
    val filtersOpen = remember { mutableStateOf(false) }
    val recentPrefs = remember(context) { DiscoverFeed.recentPrefs(context) }

    // Loads the chosen catalog when the choice or the add-ons change, unless it is the one shown.
    LaunchedEffect(selectedType, selectedCatalogKey, state.addons.map { it.manifestUrl }) {
        // For the combined catalog, "already shown" means: no single catalog is active, the
        // combined type matches, and items are loaded. For a single catalog, both the catalog and
        // its add-on's manifest URL must match the active ones.
        val shown = if (selectedCatalog == null) state.activeCatalog == null && state.combinedCatalogType == selectedType && state.catalogItems.isNotEmpty()
        else state.activeCatalog == selectedCatalog.second && state.activeAddon?.manifestUrl == selectedCatalog.first.manifestUrl
        // This skips a reload when the page comes back to a catalog it already has on screen.
        if (!shown) loadDiscoverCatalog(stremio, selectedType, selectedCatalog)
    }
    // The effect runs again when the source, the shuffle seed, search mode or loading changes.
    // DiscoverFeed decides whether a new session list is due, and returns null when it is not.
    LaunchedEffect(browseSource, shuffleSeed, isSearching, state.isLoading) {
        // The lists of recently shown titles and families are read from preferences on each run,
        // so the mix takes earlier sessions into account.
        DiscoverFeed.nextSessionItems(
            browseSource, sessionItems, shuffleSeed, DiscoverFeed.loadRecentlyShown(recentPrefs),
            DiscoverFeed.loadRecentlyShownFamilies(recentPrefs), state.catalogHasMore, state.isLoading, isSearching,
        )?.let { next ->
            if (sessionItems.isEmpty()) DiscoverFeed.rememberRecent(recentPrefs, next)
            onSessionItemsChange(next)
        }
    }

    // A search also asks the AI for titles that answer the same words.
    val aiClient = remember { AiRecommendationClient() }
    // These AI helpers and state holders are remembered across recompositions, so a search that is
    // still running keeps writing into the same holders.
    val matcher = remember { AiCatalogMatcher() }
    val store = remember(context) { AiAssistantStore(context) }
    val aiResults = remember { mutableStateOf<List<StremioMetaItem>>(emptyList()) }
    val aiLoading = remember { mutableStateOf(false) }
    val aiError = remember { mutableStateOf<String?>(null) }
    val aiRequest = remember { mutableStateOf("") }
    val aiPending = remember { mutableStateOf(false) }
    val aiRuns = remember { mutableIntStateOf(0) }
    // The effect is keyed on the query alone. A blank query clears the AI results and the stored
    // request, so typing the same words again later asks afresh.
    LaunchedEffect(state.searchQuery) {
        if (!isSearching) {
            aiResults.value = emptyList()
            aiRequest.value = ""
        } else if (aiRequest.value != state.searchQuery) {
            aiPending.value = true
            // seenIds holds the keys of the add-on search results present when the effect starts.
            // AI matches with those keys are left out.
            RunAiDiscoverAction(
                scope, state.searchQuery, isSearching, browseSource, aiClient, libraryState, matcher, state, store,
                aiResults, aiLoading, aiError, aiRequest, state.searchResults.map { it.mediaKey() }.toSet(), aiPending, aiRuns,
            ).invoke()
        }
    }

    // Add-on results come before AI matches. distinctBy keeps the first item for each key, so when
    // both sources share a key, the add-on's copy is kept.
    val searchSource = (state.searchResults + aiResults.value).distinctBy { it.mediaKey() }
    val displayedItems = DiscoverFeed.displayedItems(sessionItems, searchSource, selectedGenre, selectedDecade, selectedType, isSearching)
    val prefetch = DiscoverFeed.shouldPrefetch(isSearching, state.isLoading, state.catalogHasMore, browseSource.size, selectedGenre, selectedDecade, displayedItems.size)
    // The effect is also keyed on the source size, so each page that arrives checks again whether
    // another page is needed. For example, a narrow genre filter can leave too few items on
    // screen.
    LaunchedEffect(prefetch, browseSource.size) { if (prefetch) stremio.loadMoreCatalog() }
    // The value -1 means no load-more request has been recorded yet. This holder is shared with
    // the collector across every value it receives.
    val requestedAtSourceSize = remember { mutableIntStateOf(-1) }
    LaunchedEffect(listState, isSearching, state, browseSource) {
        // The flow emits the pair (last visible index, total item count), using 0 as the index
        // while nothing is visible. snapshotFlow emits only when that pair changes.
        snapshotFlow { listState.layoutInfo.let { (it.visibleItemsInfo.lastOrNull()?.index ?: 0) to it.totalItemsCount } }
            .collect(RebuiltDiscoverPageLoadMoreCollector(isSearching, state, browseSource, stremio, requestedAtSourceSize))
    }
    // The saved scroll position is applied only once items exist, because scrolling an empty list
    // cannot reach the saved index. onRestoreComplete is called right after the scroll.
    LaunchedEffect(restorePending, displayedItems.isNotEmpty()) {
        if (restorePending && displayedItems.isNotEmpty()) {
            listState.scrollToItem(restoreIndex, restoreOffset)
            onRestoreComplete()
        }
    }

    // The action buttons sit on a Box over the body, aligned to the bottom end.
    Box(modifier.fillMaxSize()) {
        RebuiltDiscoverPageBody(
            listState = listState,
            search = search,
            client = stremio,
            keyboard = keyboard,
            onSearchChange = setSearch,
            selectedGenre = selectedGenre,
            selectedDecade = selectedDecade,
            selectedCatalogKey = selectedCatalogKey,
            allCatalogKey = allCatalogKey,
            isSearching = isSearching,
            onStartNewSession = onStartFreshSession,
            scope = scope,
            selectedType = selectedType,
            selectedCatalog = selectedCatalog,
            onGenreChange = setSelectedGenre,
            onDecadeChange = setSelectedDecade,
            onCatalogKeyChange = setSelectedCatalogKey,
            onTypeChange = setSelectedType,
            catalogOptions = catalogOptions,
            genres = DiscoverFeed.genres(browseSource),
            decades = DiscoverFeed.decades(browseSource),
            displayedItems = displayedItems,
            library = library,
            onOpenDetails = onOpenItem,
            state = state,
            sessionItems = sessionItems,
            browseSource = browseSource,
            filtersOpen = filtersOpen,
        )
        Column(
            Modifier.align(Alignment.BottomEnd).padding(16.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The back-to-top button appears once the first visible item is the fourth one or
            // later.
            if (listState.firstVisibleItemIndex > 2) {
                SmallFloatingActionButton(onClick = { scope.launch { scrollToTop(listState) } }) {
                    Icon(Icons.Default.ArrowUpward, contentDescription = "Back to top")
                }
            }
            // The button for the full grid is hidden while searching.
            if (!isSearching) {
                ExtendedFloatingActionButton(onClick = { stremio.openAll(selectedType) }) {
                    Icon(Icons.Default.ViewModule, contentDescription = null)
                    // Any type other than "movie" is labelled as series.
                    Text(if (selectedType == "movie") "All movies" else "All series", Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

/** Loads every catalog of the type together, or the one chosen. */
internal fun loadDiscoverCatalog(
    client: StremioClient,
    selectedType: String,
    selectedCatalog: Triple<StremioAddon, StremioCatalog, String>?,
) {
    // A null choice loads the combined catalog of the type.
    if (selectedCatalog == null) client.loadCombinedCatalog(selectedType)
    else client.loadCatalog(selectedCatalog.first, selectedCatalog.second)
}

/** Refresh: a new mix of the same catalog, loaded again, from the top. */
internal fun refreshDiscoverMix(
    onStartNewSession: () -> Unit,
    scope: CoroutineScope,
    selectedCatalogKey: String?,
    allCatalogKey: String?,
    client: StremioClient,
    selectedType: String?,
    selectedCatalog: Triple<StremioAddon, StremioCatalog, String>?,
    listState: LazyListState,
) {
    // The new session starts before the reload, so the session effect builds the next list from an
    // empty session.
    onStartNewSession()
    // A null type falls back to "movie".
    val type = selectedType ?: "movie"
    // When the "all" key is selected, the single catalog is dropped so the combined catalog loads.
    // Otherwise the chosen catalog, or null, is used.
    loadDiscoverCatalog(client, type, selectedCatalog.takeIf { selectedCatalogKey != allCatalogKey })
    // scrollToItem suspends, so it runs in the given scope.
    scope.launch { listState.scrollToItem(0) }
}

/**
 * The keyboard controller may be null, and is then skipped before the search is sent.
 */
internal fun submitDiscoverSearch(search: String, client: StremioClient, keyboard: SoftwareKeyboardController?) {
    keyboard?.hide()
    client.search(search)
}

/**
 * The AI's matches for a search: the words go to the AI service with the browsed catalogue, and the
 * picks it returns are matched to titles, leaving out those the search already shows.
 */
internal fun runAiDiscover(
    scope: CoroutineScope,
    query: String,
    isSearching: Boolean,
    browseSource: List<StremioMetaItem>,
    client: AiRecommendationClient,
    libraryState: LibraryState,
    matcher: AiCatalogMatcher,
    browserState: StremioBrowserState,
    store: AiAssistantStore,
    resultsState: MutableState<List<StremioMetaItem>>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    requestState: MutableState<String>,
    seenIds: Set<String>,
    pendingState: MutableState<Boolean>,
    countState: MutableIntState,
): Job? {
    // The pending flag is cleared first, even when the early return below means nothing is
    // launched.
    pendingState.value = false
    // The function returns null and starts no job when not searching or when the query is blank.
    if (!isSearching || query.isBlank()) return null
    // The query is recorded before the launch, so the check after the reply can tell whether a
    // newer search has replaced it.
    requestState.value = query
    return scope.launch {
        loadingState.value = true
        errorState.value = null
        // The type "any" is passed, and the browsed source is sent as the catalogue the AI chooses
        // from.
        val result = client.recommend(libraryState, query, "any", browseSource)
        // A reply for a query that is no longer the latest is dropped here, and its results and
        // error are not written.
        if (requestState.value != query) return@launch
        errorState.value = result.error
        // When there is an error, the results are empty. Otherwise each matched pair gives its
        // title, and titles already in seenIds are removed.
        resultsState.value = if (result.error != null) emptyList() else matcher.match(browserState, result.picks, "any")
            .map { it.second }.filterNot { it.mediaKey() in seenIds }
        // The counter goes up on every finished run that is still current, including runs that
        // ended in an error.
        countState.intValue++
        loadingState.value = false
    }
}

/**
 * These fixed composable lambdas are kept as values, so the body can pass them as slots.
 */
internal val searchFieldLabel: @Composable () -> Unit = { Text("Find a movie or series") }
internal val clearSearchIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Clear search") }
internal val searchButtonLabel: @Composable RowScope.() -> Unit = { Text("Search") }

/** A labelled button that opens its options in a menu. */
@Composable
internal fun RebuiltDropdown(
    label: String,
    selected: String,
    options: List<String>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onSelected: (String) -> Unit,
) {
    // Each dropdown holds its own open state.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { expanded.value = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth()) {
                Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(selected, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Tapping outside the menu closes it without making a selection.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // Picking an option closes the menu before onSelected is called.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = {
                    expanded.value = false
                    onSelected(option)
                })
            }
        }
    }
}

/** What the grid shows: the search, or the type with its genre and decade. */
@Composable
internal fun LazyItemScope.statusRow(isSearching: Boolean, selectedGenre: String, selectedDecade: String, selectedType: String) {
    // For example, type "movie" with genre "Drama" and decade "1990s" gives "Movies · Drama ·
    // 1990s". Any other type reads "Series".
    val text = if (isSearching) "Search results and AI matches"
    else listOf(if (selectedType == "movie") "Movies" else "Series", selectedGenre, selectedDecade).joinToString(" · ")
    Text(text, modifier = Modifier.padding(horizontal = 18.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
}

@Composable
internal fun LazyItemScope.rebuiltDiscoverLoading() {
    // The spinner is centred and fills the row.
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(26.dp)) }
}

@Composable
internal fun LazyItemScope.rebuiltDiscoverPendingPlaceholder() {
    // This placeholder is shown while the mixed feed has not been built yet.
    Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(22.dp))
        Text("Mixing your Discover feed…", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Nothing to show: the add-on's error, the search that found nothing, or an empty catalog. */
@Composable
internal fun LazyItemScope.emptyState(state: StremioBrowserState) {
    // The add-on's error comes first, then a search that found nothing, then the generic empty
    // message. The browser's status line appears under it.
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            when {
                state.error != null -> state.error
                state.searchQuery.isNotBlank() -> "No titles match “${state.searchQuery}”"
                else -> "No titles here yet"
            },
            fontWeight = FontWeight.Bold,
        )
        Text(state.status, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Every title of a type from its first catalog, three to a row, with more on request. */
@Composable
internal fun AllTitlesPage(
    modifier: Modifier,
    state: StremioBrowserState,
    client: StremioClient,
    library: LibraryManager,
    libraryState: LibraryState,
) {
    // The system back button closes the grid instead of leaving the screen.
    BackHandler { client.closeAll() }
    val items = state.browseAllItems
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header spans all three columns.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (state.browseAllType == "movie") "All movies" else "All series",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.headlineSmall,
                )
                TextButton(onClick = client::closeAll) { Text("Close") }
            }
        }
        // Items are keyed by mediaKey. Lazy grids reject duplicate keys, so each item's key must
        // be unique within browseAllItems.
        items(count = items.size, key = { index -> items[index].mediaKey() }) { index ->
            AllTitlesGridItem(items, library, libraryState, client)(this, index)
        }
        // The centred spinner appears only while the first page is loading and no titles exist
        // yet.
        if (state.isLoading && items.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        }
        // The "Show more" item appears, across the full row, only while the grid reports more
        // titles to load.
        if (state.browseAllHasMore) {
            item(span = { GridItemSpan(maxLineSpan) }) { ShowAllItem(client)(this) }
        }
    }
}

/** The card at the end of the all-titles grid that loads the next page. */
@Composable
internal fun ShowAllCard(onClick: () -> Unit) {
    // The card fills the row and uses the Panel colour.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Panel)) {
        Text("Show more", modifier = Modifier.fillMaxWidth().padding(16.dp), fontWeight = FontWeight.Bold)
    }
}
