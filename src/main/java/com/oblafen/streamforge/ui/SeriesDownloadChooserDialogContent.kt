/*
 * Renders the body of a series download chooser dialog whose state lives in MutableState holders
 * passed in by the caller, so every click writes back to that shared state and the caller's
 * recomposition redraws this content. What shows is picked in a fixed order: a spinner while
 * loading, then any error text, then the step value "season" or "episodes", and otherwise the main
 * menu. The menu moves step to "season" or "episodes". Every queueing action hands
 * seriesDownloadQueueVideos the same app, item, libraryState and onDismiss with a list of videos.
 * The episodes screen tracks checked episodes as a set of video ids in episodeSelection.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioVideo

/**
 * The function only reads seasons, videos and continueEpisode, and changes the dialog only through
 * the state holders. The list order of seasons decides both the button order and which season
 * counts as first.
 */
@Composable
internal fun SeriesDownloadChooserDialogContent(
    seasons: List<Int>,
    app: StreamForgeApp,
    item: SavedTitle,
    libraryState: LibraryState,
    onDismiss: () -> Unit,
    continueEpisode: StremioVideo?,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    step: MutableState<String>,
    videos: MutableState<List<StremioVideo>>,
    seasonFilter: MutableState<Int?>,
    episodeSelection: MutableState<Set<String>>
) {
    // The outer height cap is 460dp, and the inner lists cap at 360dp and 280dp, so long season or
    // episode lists scroll inside the dialog instead of growing it.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Because loading is checked before error and step, a spinner hides any error or step that
        // is still set.
        if (loading.value) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(text = "Loading episodes\u2026", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else if (error.value != null) {
            // checkNotNull turns the String? into String; the guard just above already found it
            // non-null.
            Text(text = checkNotNull(error.value), color = MaterialTheme.colorScheme.error)
        } else if (step.value == "season") {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each season number is the item key, so seasons must hold distinct numbers. A
                // click queues only videos whose season matches: Season 0 takes videos with season
                // 0 or no season.
                items(seasons.size, key = { seasons[it] }) { index ->
                    SeasonItem(seasons, app, item, libraryState, onDismiss, videos)(this, index)
                }
            }
        } else if (step.value == "episodes") {
            // Episodes without a season number count as season 0.
            val visibleEpisodes: List<StremioVideo> = if (seasonFilter.value != null) {
                // With seasonFilter set to 2, only episodes whose season is 2 stay visible.
                videos.value.filter { (it.season ?: 0) == seasonFilter.value }
            } else {
                videos.value
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // This replaces the whole selection with the visible episodes' ids, so ids checked
                // under another season filter are dropped.
                TextButton(onClick = { episodeSelection.value = visibleEpisodes.map { it.id }.toSet() }) {
                    Text(text = "Select all")
                }
                if (seasons.isNotEmpty()) {
                    // This sets the filter to the first listed season and selects all its episodes
                    // in one click, discarding the earlier selection.
                    TextButton(onClick = {
                        val firstSeason = seasons.first()
                        seasonFilter.value = firstSeason
                        episodeSelection.value = videos.value
                            .filter { (it.season ?: 0) == firstSeason }
                            .map { it.id }
                            .toSet()
                    }) {
                        Text(text = "Season ${seasons.first()}")
                    }
                }
                TextButton(onClick = { episodeSelection.value = emptySet() }) {
                    Text(text = "Clear")
                }
            }
            // The filter row shows only when there are at least two seasons. Once a season is
            // picked, this screen offers no way back to the unfiltered list; the menu's Choose
            // episodes button resets it.
            if (seasons.size > 1) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(seasons, key = { "filter-$it" }) { season ->
                        TextButton(onClick = { seasonFilter.value = season }) {
                            Text(text = "Season $season")
                        }
                    }
                }
            }
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp)) {
                // Rows are keyed by video id, the same id the selection stores, so a checkbox
                // stays tied to its episode when the filter changes.
                items(visibleEpisodes.size, key = { visibleEpisodes[it].id }) { index ->
                    EpisodeItemContent(visibleEpisodes, episodeSelection)(this, index)
                }
            }
        } else {
            Text(
                text = "Choose what to download. Only RD+ (cached) sources are used.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // This queues every loaded video, whatever the season, including ones with no season
            // number.
            TextButton(
                onClick = { seriesDownloadQueueVideos(app, item, libraryState, onDismiss, videos.value) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "Queue all ${videos.value.size} episode(s)")
            }
            // The season step is offered only when there is at least one season to list.
            if (seasons.isNotEmpty()) {
                TextButton(
                    onClick = { step.value = "season" },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "Choose season")
                }
            }
            if (continueEpisode != null) {
                // The continue episode is queued alone. Its label shows season 0 when the episode
                // has no season number.
                TextButton(
                    onClick = {
                        seriesDownloadQueueVideos(app, item, libraryState, onDismiss, listOf(continueEpisode))
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "Queue next episode (season ${continueEpisode.season ?: 0})")
                }
            }
            // Selection and filter are cleared before switching steps, so the episodes screen
            // opens with nothing checked and every episode visible.
            TextButton(
                onClick = {
                    episodeSelection.value = emptySet()
                    seasonFilter.value = null
                    step.value = "episodes"
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(text = "Choose episodes")
            }
        }
    }
}

/**
 * The series download chooser: all episodes, a season, the next episode or chosen episodes go to the series
 * batcher; the episodes step queues the checked ones.
 */
@Composable
internal fun SeriesDownloadChooserDialog(
    app: StreamForgeApp,
    item: SavedTitle,
    episodes: List<StremioVideo>,
    libraryState: LibraryState,
    continueEpisode: StremioVideo?,
    onDismiss: () -> Unit,
) {
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(if (episodes.isEmpty()) "No episodes are listed for this series." else null) }
    val step = remember { mutableStateOf("menu") }
    val videos = remember { mutableStateOf(episodes) }
    val seasonFilter = remember { mutableStateOf<Int?>(null) }
    val episodeSelection = remember { mutableStateOf<Set<String>>(emptySet()) }
    val seasons = episodes.map { it.season ?: 0 }.distinct().sorted()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Download ${item.name}") },
        text = {
            SeriesDownloadChooserDialogContent(
                seasons, app, item, libraryState, onDismiss, continueEpisode, loading, error, step, videos, seasonFilter, episodeSelection,
            )
        },
        confirmButton = {
            if (step.value == "episodes") {
                TextButton(
                    onClick = { seriesDownloadQueueVideos(app, item, libraryState, onDismiss, videos.value.filter { it.id in episodeSelection.value }) },
                    enabled = episodeSelection.value.isNotEmpty(),
                ) { DetailsPageDownloadLabel(this, episodeSelection) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text = "Cancel") } },
    )
}

/** A season's button in the chooser queues that season's videos. */
internal fun SeasonButtonClick(
    videos: MutableState<List<StremioVideo>>,
    season: Int,
    app: StreamForgeApp,
    item: SavedTitle,
    libraryState: LibraryState,
    onDismiss: () -> Unit,
) {
    seriesDownloadQueueVideos(
        app,
        item,
        libraryState,
        onDismiss,
        videos.value.filter { (it.season ?: 0) == season }
    )
}

/** The season button's label names the season; the episode count it is handed is not shown. */
@Composable
internal fun SeasonButtonLabel(season: Int, episodeCount: Int) {
    Text(text = "Season $season")
}

/** Hands the episodes to the series batcher (RD+ sources as the download settings prefer; its notification reports) and closes the chooser. */
internal fun seriesDownloadQueueVideos(
    app: StreamForgeApp,
    item: SavedTitle,
    libraryState: LibraryState,
    onDismiss: () -> Unit,
    videos: List<StremioVideo>,
) {
    app.seriesDownloadBatcher.enqueueEpisodes(item.name, item.type, videos, item, libraryState)
    onDismiss()
}
