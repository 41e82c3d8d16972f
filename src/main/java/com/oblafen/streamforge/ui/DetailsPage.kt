/*
 * Builds a title's detail screen as one LazyColumn from the browser state's selected details, and
 * draws nothing while none is selected. Per-title state (community summary, reviews, draft,
 * dialogs, chosen season) is remembered against the item's type and id, so opening another title
 * starts it fresh. Stream sort and resolution filter are remembered without keys and also saved to
 * the library as preferences. One effect loads the community summary and then the reviews, and
 * another hands the series' episode ids to the library. The trailer, download and collection
 * dialogs are drawn after the list, outside it.
 */
package com.oblafen.streamforge.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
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
import com.oblafen.streamforge.community.CommunityRatingSummary
import com.oblafen.streamforge.community.CommunityRatingsClient
import com.oblafen.streamforge.community.CommunityReviewsClient
import com.oblafen.streamforge.community.CommunityReviewsPage
import com.oblafen.streamforge.downloads.SeriesDownloadBatcher
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.library.TitleCollection
import com.oblafen.streamforge.stremio.DebridCacheStatus
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.stremio.StremioVideo
import com.oblafen.streamforge.trailers.TitleTrailerDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A title's details: summary and cast, the library actions and rating, seasons and episodes, the
 * streams (sorted and filtered; a tap plays one through [open]) and the community's reviews.
 */
@Composable
internal fun DetailsPage(
    modifier: Modifier,
    state: StremioBrowserState,
    stremio: StremioClient,
    library: LibraryManager,
    libraryState: LibraryState,
    open: (StremioStream) -> Unit,
) {
    // With no selected details the composable returns before emitting any UI.
    val details = state.selectedDetails ?: return
    val item = details.item
    // The application context must be a StreamForgeApp; any other type makes this cast throw.
    val app = LocalContext.current.applicationContext as StreamForgeApp
    val communityScope = rememberCoroutineScope()
    // Both clients are remembered per app, so recomposition reuses them instead of building new
    // ones.
    val communityClient = remember(app) { CommunityRatingsClient(app) }
    val reviewsClient = remember(app) { CommunityReviewsClient(app) }
    // Keying on type and id discards this state when another title is shown, so one title's
    // summary or draft never shows under the next.
    val communitySummary = remember(item.type, item.id) { mutableStateOf<CommunityRatingSummary?>(null) }
    val communityLoading = remember(item.type, item.id) { mutableStateOf(true) }
    val reviewsPage = remember(item.type, item.id) { mutableStateOf(CommunityReviewsPage()) }
    val reviewDraft = remember(item.type, item.id) { mutableStateOf("") }
    val reviewsBusy = remember(item.type, item.id) { mutableStateOf(false) }
    val showTrailer = remember(item.type, item.id) { mutableStateOf(false) }
    val showCollections = remember(item.type, item.id) { mutableStateOf(false) }
    val showSeriesDownload = remember(item.type, item.id) { mutableStateOf(false) }
    // Ratings are looked up by "type:id"; for example type series and id x give "series:x", and a
    // title with no rating gives null.
    val rating = libraryState.ratings["${item.type}:${item.id}"]
    // valueOf throws for a stored name that matches no entry, and runCatching turns that into
    // RESOLUTION. With no remember keys, the chosen sort carries over between titles while this
    // composable stays on screen.
    val streamSort = remember { mutableStateOf(runCatching { StreamSort.valueOf(libraryState.preferredStreamSort) }.getOrDefault(StreamSort.RESOLUTION)) }
    val resolutionFilter = remember { mutableStateOf(runCatching { ResolutionFilter.valueOf(libraryState.preferredResolutionFilter) }.getOrDefault(ResolutionFilter.ALL)) }
    // A missing season counts as 0 and is sorted last. For example, seasons 2, null, 1 and 2
    // become [2, 0, 1] after distinct and then [1, 2, 0].
    val seasons = details.videos.map { it.season ?: 0 }.distinct().sortedBy { if (it == 0) Int.MAX_VALUE else it }
    // The initial season is the selected video's season, else the first sorted season, else 0.
    // Keying on seasons.isEmpty() re-picks it once videos arrive after a first composition that
    // had none.
    val seasonState = remember(item.type, item.id, seasons.isEmpty()) { mutableIntStateOf(state.selectedVideo?.season ?: seasons.firstOrNull() ?: 0) }
    // Only episodes whose season, with null read as 0, matches the chosen chip are listed.
    val episodes = details.videos.filter { (it.season ?: 0) == seasonState.intValue }.sortedWith(EpisodeComparator())
    // The handler object is remembered per stremio, and the header's back arrow gets the same
    // class, so the system back and the arrow act alike.
    BackHandler(onBack = remember(stremio) { ClearSelectionReference(stremio) })
    // An episode chosen elsewhere (a link, the player) shows its season.
    LaunchedEffect(state.selectedVideo?.season) { state.selectedVideo?.let { seasonState.intValue = it.season ?: 0 } }

    // Restarts whenever type or id change and cancels the previous load. The profile is the active
    // one, else the first profile, else null.
    LaunchedEffect(item.type, item.id) {
        val account = app.accountManager.state.value
        val profileId = account.activeProfileId ?: account.profiles.firstOrNull()?.id
        communitySummary.value = communityClient.fetchSummary(item.type, item.id, account.displayName.orEmpty(), profileId)
        // Loading ends once the summary is in, before the reviews request runs, so the rating area
        // does not wait on reviews.
        communityLoading.value = false
        reviewsPage.value = reviewsClient.list(item.type, item.id, profileId)
        // The draft is filled with the profile's own review only while it is blank, so anything
        // typed during the load is kept.
        reviewsPage.value.myReview?.let { mine -> if (reviewDraft.value.isBlank()) reviewDraft.value = mine.body }
    }
    // Keying on videos.size reruns this when the episode list grows, so the library gets every id
    // the list holds.
    LaunchedEffect(item.type, item.id, details.videos.size) {
        if (item.type == "series" && details.videos.isNotEmpty()) library.rememberKnownEpisodes(item.id, item.type, details.videos.map { it.id })
    }

    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { DetailsHeader(item, onBack = ClearSelectionReference(stremio)) }
        // The actions item object is built here and invoked with this LazyItemScope as its
        // argument.
        item { DetailsPageActionsItem(libraryState, item, library, rating, communityScope, communitySummary, communityLoading, communityClient)(this) }
        item {
            // The Ask AI callback is read from a composition local inside the item's composable
            // content.
            val openAskAi = LocalOpenAskAi.current
            FlowRow(Modifier.fillMaxWidth().padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onClick = { showTrailer.value = true }) {
                    Icon(Icons.Default.PlayCircle, contentDescription = null)
                    Text("Trailer", Modifier.padding(start = 6.dp))
                }
                FilledTonalButton(onClick = { showCollections.value = true }) {
                    Icon(Icons.Default.PlaylistAdd, contentDescription = null)
                    Text("Collection", Modifier.padding(start = 6.dp))
                }
                FilledTonalButton(onClick = { openAskAi(item.toSavedTitle()) }) {
                    Icon(Icons.Default.AutoAwesome, contentDescription = null)
                    Text("Ask AI", Modifier.padding(start = 6.dp))
                }
                // Series download is offered under the same condition as the episode section: a
                // series that has videos.
                if (item.type == "series" && details.videos.isNotEmpty()) FilledTonalButton(onClick = { showSeriesDownload.value = true }) {
                    Icon(Icons.Default.Download, contentDescription = null)
                    Text("Download series", Modifier.padding(start = 6.dp))
                }
            }
        }
        if (!item.description.isNullOrBlank()) item { DetailsSummaryText(item.description)(this) }
        if (item.cast.isNotEmpty()) item { DetailsCastText(item)(this) }

        if (item.type == "series" && details.videos.isNotEmpty()) {
            item { SectionTitle("Episodes") }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(seasons.size) { SeasonChipItem(seasons, seasonState)(this, it) }
                }
            }
            item {
                // The isNotEmpty check is needed because all() is true on an empty list. Each
                // episode's watched token is "type:id:videoId"; tapping sets every shown episode
                // to the opposite of allWatched.
                val allWatched = episodes.isNotEmpty() && episodes.all { "${item.type}:${item.id}:${it.id}" in libraryState.watchedTokens }
                TextButton(
                    onClick = { library.setSeasonWatched(item.toSavedTitle(), episodes.map { it.id to it.title }, !allWatched) },
                    modifier = Modifier.padding(horizontal = 10.dp),
                ) { Text(if (allWatched) "Mark season unwatched" else "Mark season watched") }
            }
            // Episode ids serve as keys, so they must be unique within the season; lazy lists
            // reject duplicate keys.
            items(count = episodes.size, key = { index -> episodes[index].id }) { index ->
                with(DetailsEpisodeItem(episodes, item, library, libraryState, state.streams, stremio)) { invoke(index) }
            }
        }

        // Once an episode is chosen, its display title is added after "Streams ·".
        item { SectionTitle(state.selectedVideo?.let { "Streams · ${it.displayTitle}" } ?: "Streams") }
        item {
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip tap changes the sort here and also saves its name as the library's
                // preferred sort.
                items(StreamSort.entries) { sort ->
                    FilterChip(selected = streamSort.value == sort, onClick = {
                        streamSort.value = sort
                        library.setPreferredStreamSort(sort.name)
                    }, label = { Text(streamSortLabel(sort)) })
                }
                items(ResolutionFilter.entries) { filter ->
                    FilterChip(selected = resolutionFilter.value == filter, onClick = {
                        resolutionFilter.value = filter
                        library.setPreferredResolutionFilter(filter.name)
                    }, label = { Text(resolutionFilterLabel(filter)) })
                }
            }
        }
        // The list is rebuilt from state.streams on each recomposition, filtered first and then
        // sorted.
        val streams = sortedStreams(state.streams, streamSort.value, resolutionFilter.value)
        // Order matters here. A series with no chosen episode shows only the note, even if streams
        // exist. The spinner shows only while nothing is listed yet, so streams that arrive during
        // loading are shown at once.
        when {
            item.type == "series" && details.videos.isNotEmpty() && state.selectedVideo == null ->
                item { DetailsNote("Choose an episode to see its streams.") }
            streams.isEmpty() && state.isLoading -> item {
                Row(Modifier.padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.width(20.dp).height(20.dp))
                    Text(state.status, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            streams.isEmpty() -> item {
                Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // No streams at all shows the browser's status text, while streams removed
                    // only by the filter show the resolution message. Retry is offered only in the
                    // first case.
                    Text(if (state.streams.isEmpty()) state.status else "No streams match this resolution.", fontWeight = FontWeight.Bold)
                    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (state.streams.isEmpty()) OutlinedButton(onClick = stremio::retryStreams) { Text("Retry") }
                }
            }
            else -> items(count = streams.size, key = { index -> "${streams[index].addonName}|${streams[index].playableInput}" }) { index ->
                val stream = streams[index]
                // Each row's key joins add-on name and playable input with "|", so the same input
                // from two add-ons makes two rows. A tap hands the stream to open.
                OutlinedButton(
                    onClick = { open(stream) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                    shape = RoundedCornerShape(8.dp),
                ) { StreamLabelContent(stream) }
            }
        }

        item { SectionTitle("Reviews") }
        item {
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = reviewDraft.value,
                    onValueChange = { reviewDraft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Your review") },
                    minLines = 2,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Busy is set before the launch so the button disables at once. Publishing
                    // needs a non-blank draft and no other request running; the busy, page and
                    // draft states go to submitReview.
                    Button(
                        onClick = {
                            reviewsBusy.value = true
                            communityScope.launch { submitReview(app, reviewsClient, item, rating, reviewsPage, reviewsBusy, reviewDraft) }
                        },
                        enabled = reviewDraft.value.isNotBlank() && !reviewsBusy.value,
                    ) { ReviewPublishLabel(reviewsBusy.value) }
                    // Delete is offered only when the loaded page holds the profile's own review.
                    if (reviewsPage.value.myReview != null) {
                        TextButton(
                            onClick = {
                                reviewsBusy.value = true
                                communityScope.launch { deleteReview(app, reviewsClient, item, reviewsPage, reviewDraft, reviewsBusy) }
                            },
                            enabled = !reviewsBusy.value,
                        ) { Text("Delete my review") }
                    }
                }
                reviewsPage.value.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        val reviews = reviewsPage.value.reviews
        // With no reviews the note is the only row, since items with count 0 adds nothing.
        if (reviews.isEmpty()) item { DetailsNote("No reviews yet.") }
        items(count = reviews.size, key = { index -> reviews[index].id }) { index ->
            val review = reviews[index]
            Card(Modifier.fillMaxWidth().padding(horizontal = 18.dp), colors = CardDefaults.cardColors(containerColor = Panel)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Missing parts are dropped. An author A with rating 8 gives "A · 8/10", and a
                    // review without a rating shows the name alone.
                    Text(listOfNotNull(review.authorName, review.rating?.let { "$it/10" }).joinToString(" · "), fontWeight = FontWeight.Bold)
                    Text(review.body)
                }
            }
        }
    }

    if (showTrailer.value) TitleTrailerDialog(item, onDismiss = { showTrailer.value = false })
    // continueEpisode is the first unwatched video, ordered by season (0 last) and then episode
    // (null read as 0). If S1E1 is watched and S1E2 is not, it is S1E2; when all are watched it is
    // null.
    if (showSeriesDownload.value) SeriesDownloadChooserDialog(
        app = app,
        item = item.toSavedTitle(),
        episodes = details.videos,
        libraryState = libraryState,
        continueEpisode = details.videos.sortedWith(compareBy({ (it.season ?: 0).let { s -> if (s == 0) Int.MAX_VALUE else s } }, { it.episode ?: 0 })).firstOrNull { "${item.type}:${item.id}:${it.id}" !in libraryState.watchedTokens },
        onDismiss = { showSeriesDownload.value = false },
    )
    if (showCollections.value) {
        // The saved title is built once here and captured by every collection toggle in the
        // dialog.
        val saved = item.toSavedTitle()
        AddToCollectionDialog(
            titleName = item.name,
            mediaType = item.type,
            mediaId = item.id,
            collections = libraryState.collections,
            onToggle = { collection -> ToggleTitleInCollectionAction(library, collection, saved)() },
            onDismiss = { showCollections.value = false },
        )
    }
}

/**
 * The back arrow, the poster cropped into a 104 by 156 dp tile, then the name, a subtitle and the
 * genres.
 */
@Composable
private fun DetailsHeader(item: StremioMetaItem, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 6.dp, end = 18.dp, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
        Box(Modifier.width(104.dp).height(156.dp).clip(RoundedCornerShape(12.dp)).background(Panel)) {
            AsyncImage(model = item.poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.name, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
            // A null year is dropped, so a movie without a year shows just "Movie".
            Text(
                listOfNotNull(item.year, if (item.type == "series") "Series" else "Movie").joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (item.genres.isNotEmpty()) Text(item.genres.joinToString(", "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
}

@Composable
private fun DetailsNote(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 18.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Loads the streams of an episode when it is chosen. */
internal fun episodeAction(client: StremioClient, video: StremioVideo): () -> Unit = { client.selectEpisode(video) }

/**
 * One episode: its watched check, number and title; a tap chooses it (its streams load), and the
 * menu shows its actions.
 */
@Composable
internal fun EpisodeRow(
    video: StremioVideo,
    parent: StremioMetaItem,
    library: LibraryManager,
    libraryState: LibraryState,
    streams: List<Any>,
    onEpisode: () -> Unit,
) {
    // The application context is cast as in DetailsPage. The token and saved copy below tie this
    // episode to its parent's type and id.
    val app = LocalContext.current.applicationContext as StreamForgeApp
    val downloadScope = rememberCoroutineScope()
    val watched = "${parent.type}:${parent.id}:${video.id}" in libraryState.watchedTokens
    // The saved episode is the parent's saved title with this video's id, title, season and
    // episode filled in.
    val savedEpisode = parent.toSavedTitle().copy(videoId = video.id, videoTitle = video.title, season = video.season, episode = video.episode)
    // Keyed by video id, so an open menu stays with its episode when rows are reused.
    val episodeActions = remember(video.id) { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(horizontal = 18.dp), colors = CardDefaults.cardColors(containerColor = Panel)) {
        Column(Modifier.padding(horizontal = 6.dp, vertical = 4.dp)) {
            Row(Modifier.fillMaxWidth().clickable(onClick = onEpisode), verticalAlignment = Alignment.CenterVertically) {
                // The new checked value is ignored; the library toggles the episode whatever the
                // box reports.
                Checkbox(checked = watched, onCheckedChange = { library.toggleEpisodeWatched(savedEpisode) })
                Column(Modifier.weight(1f)) {
                    Text(video.displayTitle, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Only the first 10 characters of the release text are shown.
                    video.released?.let { Text(it.take(10), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                }
                // Opening the menu also calls onEpisode, while closing it does not.
                IconButton(onClick = {
                    if (!episodeActions.value) onEpisode()
                    episodeActions.value = !episodeActions.value
                }) { Icon(Icons.Default.MoreVert, contentDescription = "Episode actions") }
            }
            video.overview?.takeIf { it.isNotBlank() }?.let {
                Text(it, modifier = Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            if (episodeActions.value) {
                Box(Modifier.padding(12.dp)) {
                    // The streams list is typed Any, so only StremioStream entries reach the
                    // actions. Collections are enabled here.
                    EpisodeRowContent(watched, savedEpisode, episodeActions, app, library, libraryState, parent, streams.filterIsInstance<StremioStream>(), downloadScope, canCollections = true)
                }
            }
        }
    }
}

/** An episode's actions: mark it watched or not, and download it from the source the download settings pick (RD+ first when preferred). */
@Composable
internal fun EpisodeRowActions(
    watched: Boolean,
    library: LibraryManager,
    savedEpisode: SavedTitle,
    episodeActions: MutableState<Boolean>,
    downloadScope: CoroutineScope,
    app: StreamForgeApp,
    libraryState: LibraryState,
    streams: List<StremioStream>,
) {
    // The watched state flips and the menu closes in the same tap.
    OutlinedButton(onClick = {
        library.toggleEpisodeWatched(savedEpisode)
        episodeActions.value = false
    }) { with(MarkWatchedLabel(!watched)) { Content() } }
    // A null source disables the Download button below.
    val source = SeriesDownloadBatcher.pickDownloadSource(streams, libraryState)
    // The guard re-reads the source inside the click. The menu closes at once without waiting for
    // queueDownload to finish in the coroutine.
    OutlinedButton(enabled = source != null, onClick = {
        val url = source?.url ?: return@OutlinedButton
        downloadScope.launch { queueDownload(app, savedEpisode, url, source.requestHeaders) }
        episodeActions.value = false
    }) { Text("Download") }
}

@Composable
internal fun EpisodeRowChipLabel(collection: TitleCollection) {
    Text(collection.name)
}

@Composable
internal fun EpisodeRowChipIcon(collection: TitleCollection) {
    CollectionGlyph(collection)
}

/** A stream's add-on, its description and what is known of it: resolution, cache, size, seeders. */
@Composable
internal fun RowScope.StreamLabelContent(stream: StremioStream) {
    // RowScope is required for weight, so the label fills the button's width.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(stream.addonName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(stream.title, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
        // Unknown facts are left out. For example, rank 2160, cached, 2 GiB and 0 seeders give
        // "2160p · Cached · 2.0 GB".
        val facts = listOfNotNull(
            stream.resolutionRank.takeIf { it > 0 }?.let { "${it}p" },
            "Cached".takeIf { stream.cacheStatus == DebridCacheStatus.CACHED },
            "Torrent".takeIf { stream.isMagnet },
            formatSize(stream.sizeBytes),
            stream.seeders.takeIf { it > 0 }?.let { "$it seeders" },
        )
        if (facts.isNotEmpty()) Text(facts.joinToString(" · "), color = Accent, style = MaterialTheme.typography.labelMedium)
    }
}

/** A stream's size in binary units ("1.5 GB", "700.0 MB", "512 KB"); null when unknown. */
internal fun formatSize(bytes: Long): String? =
    bytes.takeIf { it > 0 }?.let { if (it >= 1L shl 30) "%.1f GB".format(it / 1073741824.0) else if (it >= 1L shl 20) "%.1f MB".format(it / 1048576.0) else "${it / 1024} KB" }

/** A season chip shows that season's episodes. */
internal fun SeasonChipClick(season: Int, seasonState: MutableIntState): () -> Unit = { seasonState.intValue = season }

/** A season chip's label: season 0 holds the specials. */
internal fun SeasonChipLabel(season: Int): @Composable () -> Unit = { Text(if (season == 0) "Specials" else "Season $season") }

/** Lower ranks sort first: cached, then unknown, then the rest. */
internal fun cacheRank(status: DebridCacheStatus): Int = when (status) {
    DebridCacheStatus.CACHED -> 0
    DebridCacheStatus.UNKNOWN -> 1
    else -> 2
}

/**
 * Streams are filtered by resolution, then sorted with a comparator built from the chosen sort.
 * sortedWith is stable, so streams the comparator ranks equal keep their input order.
 */
internal fun sortedStreams(streams: List<StremioStream>, sort: StreamSort, filter: ResolutionFilter): List<StremioStream> {
    // Each sort wraps one comparator inside another. Because the when covers the enum
    // exhaustively, a new StreamSort entry will not compile without a branch here.
    val comparator: Comparator<StremioStream> = when (sort) {
        StreamSort.RD_FIRST -> ThenSeedersDescendingComparator(ThenResolutionRankDescendingComparator(CacheRankComparator()))
        StreamSort.RESOLUTION -> ThenSeedersDescendingComparator(ResolutionRankDescendingComparator())
        StreamSort.SEEDERS -> ThenResolutionRankDescendingComparator(SeedersDescendingComparator())
        StreamSort.SIZE -> ThenResolutionRankDescendingComparator(SizeDescendingComparator())
    }
    return streams.filter { stream ->
        when (filter) {
            ResolutionFilter.ALL -> true
            // The ranges don't overlap. A rank of 1440 counts as 1080p, 2160 or more counts as 4K,
            // and rank 0 passes only ALL.
            ResolutionFilter.FOUR_K -> stream.resolutionRank >= 2160
            ResolutionFilter.FULL_HD -> stream.resolutionRank in 1080..2159
            ResolutionFilter.HD -> stream.resolutionRank in 720..1079
            ResolutionFilter.SD -> stream.resolutionRank in 1..719
        }
    }.sortedWith(comparator)
}

/**
 * Chip text for each sort; every entry needs a label here.
 */
private fun streamSortLabel(sort: StreamSort) = when (sort) {
    StreamSort.RD_FIRST -> "Cached first"
    StreamSort.RESOLUTION -> "Best quality"
    StreamSort.SEEDERS -> "Most seeders"
    StreamSort.SIZE -> "Largest"
}

/**
 * Chip text for each resolution filter; every entry needs a label here.
 */
private fun resolutionFilterLabel(filter: ResolutionFilter) = when (filter) {
    ResolutionFilter.ALL -> "Any resolution"
    ResolutionFilter.FOUR_K -> "4K"
    ResolutionFilter.FULL_HD -> "1080p"
    ResolutionFilter.HD -> "720p"
    ResolutionFilter.SD -> "SD"
}

/** Sends the profile's rating to the community and shows the summary it answers with. */
internal suspend fun MutableState<CommunityRatingSummary?>.syncRating(
    client: CommunityRatingsClient,
    item: StremioMetaItem,
    rating: Int,
    libraryState: LibraryState,
) {
    // The display name and active profile id are sent with the rating.
    val result = client.setRating(item.type, item.id, item.name, rating, communityDisplayName(libraryState), libraryState.activeProfileId)
    // On error the shown summary keeps its old figures and only gains the error; with no earlier
    // summary the failed result is shown. On success the result replaces the summary.
    value = if (result.error != null) (value ?: result).copy(error = result.error) else result
}

/** Withdraws the profile's rating from the community. */
internal suspend fun MutableState<CommunityRatingSummary?>.syncClearedRating(
    client: CommunityRatingsClient,
    item: StremioMetaItem,
    libraryState: LibraryState,
) {
    // The same display name and profile id are sent when clearing.
    val result = client.clearRating(item.type, item.id, communityDisplayName(libraryState), libraryState.activeProfileId)
    // Errors are merged the same way as in syncRating, so a failed clear keeps the last figures on
    // screen.
    value = if (result.error != null) (value ?: result).copy(error = result.error) else result
}

/**
 * The active profile's name comes first, then the account name, then an empty string.
 */
private fun communityDisplayName(libraryState: LibraryState): String =
    libraryState.profiles.firstOrNull { it.id == libraryState.activeProfileId }?.name ?: libraryState.accountName.orEmpty()

@Composable
internal fun RatingChipLabel(value: Int) {
    Text(value.toString())
}
