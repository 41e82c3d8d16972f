/*
 * Renders one title's details as a single LazyColumn whose sections depend on the inputs. A series
 * with videos and no chosen episode lists its seasons and that season's episodes. With a chosen
 * episode, it shows that episode's details and then its streams. Anything else goes straight to
 * streams. Episode, watching and stream choices leave through callbacks, and the caller supplies
 * the new selectedVideo, streams, loading flag and status. Resolution and sort are local state
 * seeded from library preferences, and TvSourcePolicy.apply derives the listed streams again on
 * every recomposition.
 */
package com.oblafen.streamforge.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.stremio.StremioVideo

/**
 * A title's details. A series with episodes shows its seasons (checked when all released episodes are watched)
 * and the chosen season's episodes; once an episode is chosen, its summary and its streams. A movie shows its
 * streams at once. Streams are filtered by resolution and sorted as TvSourcePolicy does, with the choice kept in
 * the library's preferences; back (the remote's or the button) leaves one level, as onBack does.
 */
@Composable
fun TvDetails(
    item: StremioMetaItem,
    videos: List<StremioVideo>,
    selectedVideo: StremioVideo?,
    streams: List<StremioStream>,
    streamLoading: Boolean,
    status: String,
    error: String?,
    libraryManager: LibraryManager,
    library: LibraryState,
    onBack: () -> Unit,
    onEpisodeSelected: (StremioVideo) -> Unit,
    onWatchingChanged: () -> Unit,
    onStreamSelected: (StremioStream) -> Unit,
) {
    // The remote's back key and the Back button both call the same onBack.
    BackHandler(onBack = onBack)
    val backFocus = remember { FocusRequester() }
    // Focus moves to Back whenever a different title is shown. runCatching keeps a failed focus
    // request, such as one made before the button is attached, from crashing the screen.
    LaunchedEffect(item.id) { runCatching { requestFirstActionFocus(backFocus) } }
    // A "series" with no videos is treated like a movie and shows its streams directly.
    val isSeries = item.type == "series" && videos.isNotEmpty()
    // Seasons are unique and ascending; videos without a season are left out.
    val seasons = videos.mapNotNull { it.season }.distinct().sorted()
    // The starting season is the chosen episode's, else the first season above 0, else the first
    // season, else 1. For example, seasons [0, 1, 2] start at 1. Keyed on item.id, the choice
    // resets for a new title but survives changes of episode.
    val seasonState = remember(item.id) { mutableIntStateOf(selectedVideo?.season ?: seasons.firstOrNull { it > 0 } ?: seasons.firstOrNull() ?: 1) }
    // These are remembered without keys, so preferences are read only on first composition. Later
    // changes elsewhere don't reset them while the screen stays composed.
    val resolutionState = remember { mutableStateOf(TvSourcePolicy.normalizeResolution(library.preferredResolutionFilter)) }
    val sortState = remember { mutableStateOf(TvSourcePolicy.normalizeSort(library.preferredStreamSort)) }
    val showStreams = !isSeries || selectedVideo != null
    val shown = TvSourcePolicy.apply(streams, resolutionState.value, sortState.value)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(36.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onBack, colors = tvButtonColors, modifier = Modifier.focusRequester(backFocus)) { Text("Back") }
                Text(item.name, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
                val facts = listOfNotNull(item.year, item.genres.takeIf { it.isNotEmpty() }?.joinToString(", "), item.imdbRating?.let { "IMDb $it" })
                if (facts.isNotEmpty()) Text(facts.joinToString("  •  "), color = TvMuted, fontSize = 16.sp)
                item.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color(0xFFD0D6DE), fontSize = 16.sp, maxLines = 4, modifier = Modifier.fillMaxWidth(0.85f)) }
            }
        }
        // Only the selected season's episodes are listed, sorted by number; a missing number sorts
        // as 0, first.
        if (isSeries && selectedVideo == null) {
            item { SeasonRowContent(seasons, videos, library, item, seasonState).invoke(this) }
            val episodes = videos.filter { it.season == seasonState.intValue }.sortedBy { it.episode ?: 0 }
            val episodeRow = TvDetailsEpisodeItem(episodes, item, libraryManager, library, onEpisodeSelected)
            items(episodes.size) { index -> episodeRow(this, index) }
        }
        if (isSeries && selectedVideo != null) {
            // EpisodeDetailsContent returns a lambda that runs with the item scope.
            item { EpisodeDetailsContent(selectedVideo, onWatchingChanged).invoke(this) }
        }
        if (showStreams) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Streams", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    if (streamLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                        Text(status, color = TvMuted, fontSize = 15.sp)
                    }
                }
            }
            item {
                val resolutions = TvResolutionFilter.entries
                val chip = ResolutionItemContent(resolutions, resolutionState, libraryManager)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) { items(resolutions.size) { index -> chip.invoke(this, index) } }
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(TvStreamSort.entries.size) { index ->
                        val sort = TvStreamSort.entries[index]
                        // remember(sort) keeps one action object per sort across recompositions.
                        TvFilterChip("Sort: ${sort.label}", sortState.value == sort, remember(sort) { SortSelectAction(sort, libraryManager, sortState) })
                    }
                }
            }
            // An error is shown above the stream results whatever state the list is in.
            error?.let { message -> item { Text(message, color = Color(0xFFFFA0A0), fontSize = 16.sp) } }
            when {
                // Cases are checked in order. While loading with nothing yet, the header's spinner
                // and status stand alone. Empty after loading shows the empty state. Streams that
                // exist but are all filtered out offer a reset. Anything else lists the filtered
                // streams.
                streams.isEmpty() && streamLoading -> Unit
                streams.isEmpty() -> item { EmptyTvState("No streams found", "Installed stream add-ons returned no sources for this title.") }
                // The reset item receives both filter states and the manager, so it can clear
                // them.
                shown.isEmpty() -> item { ResetFiltersItem(resolutionState, sortState, libraryManager) }
                else -> {
                    val streamRow = TvDetailsStreamItem(shown, onStreamSelected)
                    items(shown.size) { index -> streamRow(this, index) }
                }
            }
        }
    }
}
