/*
 * Builds the profile's library page as a title, a row of tab chips and the selected tab's content,
 * all read from one LibraryState snapshot and changed through LibraryManager calls. Two remembered
 * values decide what shows below the chips: the current tab and an open collection id. Both start
 * over when resetKey changes, and an open collection replaces any tab. Effects keyed on the
 * profile, the sign-in state and the set of edited shared collections start share syncing. A
 * pending collection deep link is looked up locally, or after a sync, then opened on the Lists
 * tab. sortSavedTitles holds the saved tab's orderings, and resumeSavedTitle builds an
 * offline-resume callback for callers to hold.
 */
package com.oblafen.streamforge.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.deeplink.CinemizeDeepLink
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.library.ViewingHistory
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.social.CollectionShareSync
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioStream

/**
 * My Stuff: the profile's saved, watched, rated and downloaded titles, its viewing history and its
 * collections, in tabs. A title opened from here shows its details in place; the bottom bar's
 * [resetKey] brings the page back to its home tab, and a collection link opens that collection.
 */
@Composable
internal fun MyStuffPage(
    modifier: Modifier,
    state: StremioBrowserState,
    stremio: StremioClient,
    libraryState: LibraryState,
    library: LibraryManager,
    resetKey: Int,
    isSignedIn: Boolean,
    socialClient: SocialClient,
    open: (StremioStream) -> Unit,
    onResumeItem: (SavedTitle) -> Unit,
    openDetails: (SavedTitle) -> Unit,
    onPlayEpisode: (SavedTitle) -> Unit,
) {
    // While details are selected, the details page fills the slot and the function returns, so
    // none of the state or effects below are set up in that pass.
    if (state.selectedDetails != null) {
        DetailsPage(modifier = modifier, state = state, stremio = stremio, library = library, libraryState = libraryState, open = open)
        return
    }
    val context = LocalContext.current
    val app = context.applicationContext as StreamForgeApp
    // Keying remember on resetKey means each new value, say 3 becoming 4, creates a fresh state
    // holding HOME, dropping the current tab; the open collection id below is cleared the same
    // way.
    val tab = remember(resetKey) { mutableStateOf(MyStuffTab.HOME) }
    val openCollectionId = remember(resetKey) { mutableStateOf<String?>(null) }
    // With no active profile this is an empty string, and every sync path below checks isNotBlank,
    // so nothing syncs.
    val profileId = libraryState.activeProfileId.orEmpty()
    // Remembered per library and client pair, so the effects and the collection tabs share one
    // sync helper across recompositions.
    val sync = remember(library, socialClient) { CollectionShareSync(library, socialClient) }

    // Shared collections come in (and local edits to them go out) when the page opens signed in,
    // and again whenever a shared collection is edited here.
    LaunchedEffect(profileId, isSignedIn) {
        // A change of profile or sign-in state cancels a refresh still running and starts again;
        // when signed out, the restarted effect does nothing.
        if (isSignedIn && profileId.isNotBlank()) RefreshSharedCollectionAction(sync, profileId)()
    }
    // A collection counts here when it is flagged dirty and has a cloud id. The list is rebuilt on
    // every recomposition, but LaunchedEffect compares keys by equality, so the effect restarts
    // only when the list differs from the previous one.
    val editedShares = libraryState.collections.filter { it.dirty && it.cloudId != null }
    LaunchedEffect(editedShares) {
        if (isSignedIn && profileId.isNotBlank() && editedShares.isNotEmpty()) refreshCollectionShare(sync, profileId)
    }

    // A collection link (its local or shared id) opens that collection on the Lists tab.
    val deepLink = app.pendingDeepLink.collectAsState().value
    LaunchedEffect(deepLink) {
        // Only collection links are handled here; a link of any other kind is left pending, not
        // consumed.
        val link = deepLink?.takeIf { it.kind == CinemizeDeepLink.Kind.COLLECTION } ?: return@LaunchedEffect
        app.consumeDeepLink()
        val id = link.collectionId
        // find reads library.state.value afresh on each call rather than the libraryState
        // parameter, so the second call after a refresh sees collections the sync just added. The
        // link may carry the local id or the shared cloud id, and either matches.
        fun find() = library.state.value.collections.firstOrNull { it.id == id || it.cloudId == id }
        // Only a local miss triggers a refresh, and only when signed in with a profile; otherwise
        // the lookup stays local.
        if (find() == null && isSignedIn && profileId.isNotBlank()) sync.refresh(profileId)
        tab.value = MyStuffTab.LISTS
        // The local id is stored even when the link carried the cloud id, because
        // CollectionDetailPage is given this value.
        openCollectionId.value = find()?.id
        // When nothing matched, the page still switches to Lists, and the toast tells why no
        // collection opened.
        if (openCollectionId.value == null) Toast.makeText(context, "That collection isn't in your library", Toast.LENGTH_LONG).show()
    }

    Column(modifier.fillMaxSize()) {
        Text(
            "My Stuff",
            modifier = Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp),
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.headlineSmall,
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Choosing any chip also closes an open collection, so the chosen tab's content is
            // what shows next.
            items(MyStuffTab.entries) { entry ->
                FilterChip(
                    selected = tab.value == entry,
                    onClick = {
                        tab.value = entry
                        openCollectionId.value = null
                    },
                    label = { Text(myStuffTabLabel(entry)) },
                )
            }
        }
        // An open collection replaces the tab content; its close callback clears the id, and the
        // selected tab shows again.
        val collectionId = openCollectionId.value
        if (collectionId != null) {
            CollectionDetailPage(collectionId, library, libraryState, isSignedIn, socialClient, sync, openDetails) { openCollectionId.value = null }
            // return@Column ends only the Column's content lambda, skipping the tab switch below.
            return@Column
        }
        when (tab.value) {
            // The home row's collection chips switch to Lists and open the chosen collection in
            // one step.
            MyStuffTab.HOME -> MyStuffHome(
                library, libraryState, stremio,
                onResume = { saved ->
                    // A title with a finished download resumes offline; any other opens its details and plays.
                    if (app.offlineDownloads.findComplete(saved.id, saved.type, saved.videoId) != null) onResumeItem(saved)
                    else onPlayEpisode(saved)
                },
                onOpenCollection = { id ->
                    tab.value = MyStuffTab.LISTS
                    openCollectionId.value = id
                },
            )
            MyStuffTab.SAVED -> SavedTitlesTab(library, libraryState, openDetails)
            // Watched lists history entries that have a watchedAt time and whose type:id token is
            // in watchedTokens, so a title unmarked later drops out even though its history row
            // stays. distinctBy keeps the first entry per title: three watched episodes of one
            // series give one card.
            MyStuffTab.WATCHED -> TitleGrid(
                libraryState.history.filter { it.watchedAt != null && "${it.type}:${it.id}" in libraryState.watchedTokens }
                    .distinctBy { "${it.type}:${it.id}" },
                library, libraryState, "Titles you mark watched show up here.", openDetails,
            )
            // onResumeItem is passed straight through, so playing from this tab never goes through
            // the details path.
            MyStuffTab.DOWNLOADS -> DownloadsTab(app, onResumeItem)
            MyStuffTab.LISTS -> CollectionsTab(library, libraryState, isSignedIn, socialClient, sync) { openCollectionId.value = it }
            MyStuffTab.RATED -> RatedTab(library, libraryState, openDetails)
            MyStuffTab.HISTORY -> HistoryTab(library, libraryState, openDetails)
        }
    }
}

/**
 * The when is exhaustive, so adding a tab to MyStuffTab will not compile until it has a label
 * here.
 */
private fun myStuffTabLabel(tab: MyStuffTab): String = when (tab) {
    MyStuffTab.HOME -> "Home"
    MyStuffTab.SAVED -> "Saved"
    MyStuffTab.WATCHED -> "Watched"
    MyStuffTab.DOWNLOADS -> "Downloads"
    MyStuffTab.LISTS -> "Lists"
    MyStuffTab.RATED -> "Rated"
    MyStuffTab.HISTORY -> "History"
}

/** The home tab's rows: continue watching, saved titles and the collections. */
@Composable
private fun MyStuffHome(
    library: LibraryManager,
    libraryState: LibraryState,
    stremio: StremioClient,
    onResume: (SavedTitle) -> Unit,
    onOpenCollection: (String) -> Unit,
) {
    // Continue watching keeps history cards not marked watched and with a saved position above
    // zero, so finished titles and ones never started are left out.
    val inProgress = ViewingHistory.cards(libraryState.history).filter { it.watchedAt == null && it.playbackPositionMs > 0L }
    val saved = libraryState.favorites.map { it.toMetaItem() }
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The hint shows only when all three rows below would be absent.
        if (inProgress.isEmpty() && saved.isEmpty() && libraryState.collections.isEmpty()) {
            item { Text("Titles you save, watch and collect show up here.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        if (inProgress.isNotEmpty()) {
            item { MyStuffRowTitle("Continue watching") }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(inProgress) { title -> ContinueWatchingCard(title) { onResume(title) } }
                }
            }
        }
        if (saved.isNotEmpty()) {
            item { MyStuffRowTitle("Saved titles") }
            item {
                // Each poster's tap loads that item's details through stremio.
                val posterRow = PosterRowItem(saved, library, libraryState) { stremio.loadDetails(it) }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Items are addressed by index, and posterRow is called with the item scope
                    // and that index.
                    items(saved.size) { index -> Box(Modifier.width(120.dp)) { posterRow(this@items, index) } }
                }
            }
        }
        if (libraryState.collections.isNotEmpty()) {
            item { MyStuffRowTitle("Your lists") }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These chips are never shown selected; they only navigate.
                    items(libraryState.collections) { collection ->
                        FilterChip(
                            selected = false,
                            onClick = OpenCollectionAction(onOpenCollection, collection),
                            label = { Text(collection.name) },
                            leadingIcon = { CollectionGlyph(collection) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun MyStuffRowTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

/** A title in progress: its artwork, name, episode and how far it got; a tap resumes it. */
@Composable
private fun ContinueWatchingCard(title: SavedTitle, onClick: () -> Unit) {
    Column(Modifier.width(180.dp).clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A 16:9 frame whose Panel background shows behind the image; the image uses the
        // background artwork, falling back to the poster when that is null.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Panel)) {
            AsyncImage(model = title.background ?: title.poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        // The bar is drawn only with a known duration, which also avoids dividing by zero.
        // Example: 30 minutes into 60 gives 0.5; a position past the duration is clamped to 1.
        if (title.durationMs > 0L) {
            LinearProgressIndicator(
                progress = { (title.playbackPositionMs.toFloat() / title.durationMs).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Text(title.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // No episode line is shown when episodeLabel returns null.
        ViewingHistory.episodeLabel(title)?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    }
}

/** The saved titles, in the chosen order (SavedSort) and of the chosen type; both choices are kept per profile. */
@Composable
private fun SavedTitlesTab(library: LibraryManager, libraryState: LibraryState, onOpen: (SavedTitle) -> Unit) {
    // Both preferences are stored as enum names; a value matching no entry makes valueOf throw,
    // and runCatching falls back to RECENTLY_ADDED and ALL.
    val sort = runCatching { SavedSort.valueOf(libraryState.preferredSavedSort) }.getOrDefault(SavedSort.RECENTLY_ADDED)
    val filter = runCatching { SavedTypeFilter.valueOf(libraryState.preferredSavedTypeFilter) }.getOrDefault(SavedTypeFilter.ALL)
    // The title whose add-to-collection dialog is open; null means no dialog.
    val adding = remember { mutableStateOf<SavedTitle?>(null) }
    // The type filter compares the lowercased enum name with the title's type, so MOVIE matches
    // only "movie" and SERIES only "series".
    val items = sortSavedTitles(
        libraryState.favorites.filter { filter == SavedTypeFilter.ALL || it.type == filter.name.lowercase() },
        sort,
        libraryState,
    )
    Column {
        LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(SavedSort.entries) { entry ->
                FilterChip(selected = sort == entry, onClick = { library.setPreferredSavedSort(entry.name) }, label = { Text(savedSortLabel(entry)) })
            }
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(SavedTypeFilter.entries) { entry ->
                FilterChip(
                    selected = filter == entry,
                    onClick = { library.setPreferredSavedTypeFilter(entry.name) },
                    label = { Text(when (entry) { SavedTypeFilter.ALL -> "All"; SavedTypeFilter.MOVIE -> "Movies"; SavedTypeFilter.SERIES -> "Series" }) },
                )
            }
        }
        // Only this tab passes onAddToCollection, so only saved titles get the collection button.
        TitleGrid(items, library, libraryState, "Titles you add to favourites show up here.", onOpen, onAddToCollection = { adding.value = it })
    }
    adding.value?.let { title ->
        AddToCollectionDialog(
            titleName = title.name,
            mediaType = title.type,
            mediaId = title.id,
            collections = libraryState.collections,
            onToggle = { collection -> ToggleTitleInCollectionAction(library, collection, title)() },
            onDismiss = { adding.value = null },
        )
    }
}

private fun savedSortLabel(sort: SavedSort): String = when (sort) {
    SavedSort.RECENTLY_ADDED -> "Recently added"
    SavedSort.LAST_WATCHED -> "Last watched"
    SavedSort.UNWATCHED_FIRST -> "Unwatched first"
    SavedSort.NAME_AZ -> "Name A–Z"
    SavedSort.NAME_ZA -> "Name Z–A"
    SavedSort.MOVIES_FIRST -> "Movies first"
    SavedSort.SERIES_FIRST -> "Series first"
    SavedSort.NEW_EPISODES -> "New episodes"
}

/** Orders saved titles; every order is stable, so ties keep the newest-saved-first order of the list. */
internal fun sortSavedTitles(items: List<SavedTitle>, sort: SavedSort, libraryState: LibraryState): List<SavedTitle> {
    // The type:id key is the same format used by watchedTokens, ratings and newEpisodeCounts.
    fun key(title: SavedTitle) = "${title.type}:${title.id}"
    return when (sort) {
        SavedSort.RECENTLY_ADDED -> items.sortedByDescending { it.savedAt }
        // Each title ranks by the latest of its history entries, taking watchedAt or else savedAt;
        // a title with no history gets 0 and sinks to the end. Example: entries watched at 100 and
        // saved at 250 give 250.
        SavedSort.LAST_WATCHED -> items.sortedByDescending { title ->
            libraryState.history.filter { key(it) == key(title) }.maxOfOrNull { it.watchedAt ?: it.savedAt } ?: 0L
        }
        // false sorts before true, so unwatched titles come first; the same trick orders the movie
        // and series choices.
        SavedSort.UNWATCHED_FIRST -> items.sortedBy { key(it) in libraryState.watchedTokens }
        SavedSort.NAME_AZ -> items.sortedBy { it.name.lowercase() }
        SavedSort.NAME_ZA -> items.sortedByDescending { it.name.lowercase() }
        SavedSort.MOVIES_FIRST -> items.sortedBy { it.type != "movie" }
        SavedSort.SERIES_FIRST -> items.sortedBy { it.type != "series" }
        // A title with no entry in newEpisodeCounts counts as 0.
        SavedSort.NEW_EPISODES -> items.sortedByDescending { libraryState.newEpisodeCounts[key(it)] ?: 0 }
    }
}

/** A grid of titles as posters; a tap opens one. With [onAddToCollection], each has its collection button. */
@Composable
private fun TitleGrid(
    items: List<SavedTitle>,
    library: LibraryManager,
    libraryState: LibraryState,
    emptyText: String,
    onOpen: (SavedTitle) -> Unit,
    onAddToCollection: ((SavedTitle) -> Unit)? = null,
) {
    // Adaptive columns fit as many 110dp-wide cells as the width allows.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(110.dp),
        contentPadding = PaddingValues(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (items.isEmpty()) {
            // maxLineSpan makes the empty hint take the whole row instead of one cell.
            item(span = { GridItemSpan(maxLineSpan) }) { Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Items are keyed by type:id, and lazy grid keys must be unique, so the list must not
        // repeat a title; the Watched tab's distinctBy keeps that.
        items(items.size, key = { "${items[it].type}:${items[it].id}" }) { index ->
            val title = items[index]
            Box {
                PosterCard(title.toMetaItem(), library, libraryState, onClick = OpenSavedTitleAction(onOpen, title))
                if (onAddToCollection != null) {
                    IconButton(onClick = { onAddToCollection(title) }, modifier = Modifier.align(Alignment.TopEnd).size(36.dp)) {
                        // The icon is given the collections that already hold this title, matched
                        // by its type:id in itemKeys.
                        CollectionIconContent(libraryState.collections.filter { "${title.type}:${title.id}" in it.itemKeys })()
                    }
                }
            }
        }
    }
}

/** Rated titles, highest first. */
@Composable
private fun RatedTab(library: LibraryManager, libraryState: LibraryState, onOpen: (SavedTitle) -> Unit) {
    // associateBy keeps the last value for a repeated key, so for the same title a history entry
    // wins over a favorite, and a favorite over a liked entry.
    val known = (libraryState.liked + libraryState.favorites + libraryState.history).associateBy { "${it.type}:${it.id}" }
    // Highest rating first. A rated key with no known title gets a bare SavedTitle built from the
    // key: "movie:abc" gives type "movie", and id and name "abc".
    val items = libraryState.ratings.entries.sortedByDescending { it.value }.map { (key, _) ->
        known[key] ?: SavedTitle(id = key.substringAfter(':'), type = key.substringBefore(':'), name = key.substringAfter(':'), poster = null, background = null, year = null, description = null)
    }
    val content = RatedGridItemContent(items, library, libraryState, onOpen)
    LazyVerticalGrid(
        columns = GridCells.Adaptive(110.dp),
        contentPadding = PaddingValues(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (items.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { Text("Titles you rate show up here.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(items.size) { index -> content(this, index) }
    }
}

/** A rated title: its poster and the profile's rating. */
@Composable
internal fun RatedGridCard(saved: SavedTitle, library: LibraryManager, state: LibraryState, onOpen: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        PosterCard(saved.toMetaItem(), library, state, onClick = onOpen)
        // The rating shows as "★ n/10" only when the profile has one for this title's key.
        state.ratings["${saved.type}:${saved.id}"]?.let { Text("★ $it/10", color = RebuiltAccent, fontWeight = FontWeight.Bold) }
    }
}

/** What the profile watched, newest first, each title or episode once. */
@Composable
private fun HistoryTab(library: LibraryManager, libraryState: LibraryState, onOpen: (SavedTitle) -> Unit) {
    val cards = ViewingHistory.cards(libraryState.history)
    val confirmClear = remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (cards.isEmpty()) {
            item { Text("What you watch shows up here.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            item { TextButton(onClick = { confirmClear.value = true }) { Text("Clear history") } }
        }
        // The key includes videoId, so episodes of one series stay separate cards; each type, id
        // and episode triple must be unique.
        items(cards, key = { "${it.type}:${it.id}:${it.videoId.orEmpty()}" }) { title ->
            Card(Modifier.fillMaxWidth().clickable(onClick = OpenSavedTitle(onOpen, title)), colors = CardDefaults.cardColors(containerColor = Panel)) {
                Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(model = title.poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.width(48.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)))
                    Column(Modifier.weight(1f)) {
                        Text(title.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        ViewingHistory.episodeLabel(title)?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        Text(
                            if (title.watchedAt != null) "Watched" else "${library.usableResumePositionMs(title.playbackPositionMs, title.durationMs) / 60_000} min in",
                            color = Accent,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
    // The dialog sits outside the list, and history is cleared only from its confirm button, which
    // also closes it.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text("Clear history?") },
            text = { Text("Your viewing history and continue-watching rows are removed from this profile.") },
            confirmButton = { TextButton(onClick = { library.clearViewingHistory(); confirmClear.value = false }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("Cancel") } },
        )
    }
}

/** The offline copies: progress, cancel and delete; a finished one plays (through [onPlay], offline). */
@Composable
private fun DownloadsTab(app: StreamForgeApp, onPlay: (SavedTitle) -> Unit) {
    // Collected as state, so the list recomposes as downloads are added or their progress changes.
    val downloads = app.offlineDownloads.items.collectAsState().value
    LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (downloads.isEmpty()) {
            item { Text("Downloads you start from a title or the player show up here.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Each row is keyed by download id; its cancel and delete calls go to the same
        // offlineDownloads store the list is read from.
        items(downloads, key = { it.id }) { download ->
            DownloadItem(
                download = download,
                onPlay = { onPlay(it.title) },
                onCancel = { app.offlineDownloads.cancel(it) },
                onDelete = { app.offlineDownloads.delete(it) },
            )
        }
    }
}

/**
 * Resumes a saved title from its finished download, from where it was left (the play goes through
 * [PlayOfflineDownloadHandler]); without one it says so.
 */
internal fun resumeSavedTitle(
    context: Context,
    library: LibraryManager,
    playback: StreamPlaybackEngine,
    pending: MutableState<StremioStream?>,
    playingItem: MutableState<SavedTitle?>,
    artwork: MutableState<String?>,
    resumePositionMs: MutableLongState,
    playerOpen: MutableState<Boolean>,
): (SavedTitle) -> Unit {
    // Built once for each resumeSavedTitle call and captured by the returned lambda, so every
    // resume reuses this handler with the player states passed in.
    val play = PlayOfflineDownloadHandler(context, library, playback, pending, playingItem, artwork, resumePositionMs, playerOpen)
    return { saved ->
        val download = (context.applicationContext as StreamForgeApp).offlineDownloads.findComplete(saved.id, saved.type, saved.videoId)
        // Without a finished download nothing plays; a short toast names the title instead.
        if (download != null) play(download) else Toast.makeText(context, "${saved.name} isn't downloaded", Toast.LENGTH_SHORT).show()
    }
}
