/*
 * Builds the focusable cards and rows the TV screens share. TvPosterCard draws every poster.
 * TvMetaCard and TvSavedCard map a catalogue item or a saved title onto its parameters: favourite
 * flags come from LibraryState, ratings from LibraryManager, and watched status from type:id
 * tokens in watchedTokens. TvRecommendationCard and TvSavedRow wrap those cards. Each focusable
 * element keeps its own focused flag from onFocusChanged, which picks its background and border
 * through tvFocusBackground and tvFocusBorder.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.oblafen.streamforge.ai.AiPick
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.library.ViewingHistory
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.stremio.StremioVideo

/**
 * A poster with the title under it: saved, watched and rating marks over the image, a bar for the progress
 * (0..1). A long press of the select key saves or unsaves the title.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TvPosterCard(
    imageUrl: String?,
    title: String,
    subtitle: String?,
    progress: Float,
    isFavorite: Boolean,
    isWatched: Boolean,
    userRating: Int?,
    item: SavedTitle,
    manager: LibraryManager,
    state: LibraryState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The focus flag is remembered per card, so the highlight follows D-pad focus without any
    // shared state.
    var focused by remember { mutableStateOf(false) }
    // Modifier order matters here. Clip comes before background so the highlight keeps the rounded
    // corners. onFocusChanged sits before combinedClickable so it sees the focus target the
    // clickable adds. Padding comes last so the content is inset within the highlight.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(tvFocusBackground(focused, false))
            .border(tvFocusBorder(focused), RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .combinedClickable(onClick = onClick, onLongClick = { manager.toggleFavorite(item) })
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The 2:3 frame and its background keep the card's size while the image loads or when
        // imageUrl is null.
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(TvBackground)) {
            AsyncImage(model = imageUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f))
            // Marks are joined with spaces. For example, a favourite rated 4 shows "♥ ★ 4"; with
            // no marks, no badge is drawn.
            val marks = listOfNotNull("♥".takeIf { isFavorite }, "✓".takeIf { isWatched }, userRating?.let { "★ $it" })
            if (marks.isNotEmpty()) {
                Text(marks.joinToString(" "), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).background(Color(0xCC000000), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
            }
        }
        // The bar appears only for positive progress. coerceIn clamps values past 1, so a position
        // beyond the duration (1.2) draws a full bar.
        if (progress > 0f) {
            LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().height(4.dp), color = TvAccent, trackColor = TvBackground)
        }
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A null or blank subtitle is dropped, so no empty line is left.
        subtitle?.takeIf { it.isNotBlank() }?.let { Text(it, color = TvMuted, fontSize = 13.sp, maxLines = 1) }
    }
}

/** A catalogue title as a poster card; it opens the title. */
@Composable
internal fun TvMetaCard(item: StremioMetaItem, libraryManager: LibraryManager, libraryState: LibraryState, onOpen: (StremioMetaItem) -> Unit) {
    // The image falls back to the background when there is no poster. Progress is always 0 here.
    // Favourite matching needs both id and type, so a movie and a series sharing an id stay apart.
    TvPosterCard(
        imageUrl = item.poster ?: item.background,
        title = item.name,
        subtitle = item.year,
        progress = 0f,
        isFavorite = libraryState.favorites.any { it.id == item.id && it.type == item.type },
        isWatched = "${item.type}:${item.id}" in libraryState.watchedTokens,
        userRating = libraryManager.ratingFor(item.id, item.type),
        item = item.toSavedTitle(),
        manager = libraryManager,
        state = libraryState,
        onClick = { onOpen(item) },
        modifier = Modifier.width(150.dp),
    )
}

/** A saved title (history, saved, liked, watched) as a poster card, with its progress. */
@Composable
internal fun TvSavedCard(item: SavedTitle, libraryManager: LibraryManager, libraryState: LibraryState, onOpen: (SavedTitle) -> Unit) {
    // The subtitle prefers the episode label over the year. Progress is position over duration,
    // but only for titles without watchedAt and with a positive duration. For example, 1800000 of
    // 3600000 ms gives 0.5, while a zero duration gives 0. A title counts as watched if either
    // watchedAt is set or its type:id token is present.
    TvPosterCard(
        imageUrl = item.poster ?: item.background,
        title = item.name,
        subtitle = ViewingHistory.episodeLabel(item) ?: item.year,
        progress = if (item.watchedAt == null && item.durationMs > 0) item.playbackPositionMs.toFloat() / item.durationMs else 0f,
        isFavorite = libraryState.favorites.any { it.id == item.id && it.type == item.type },
        isWatched = item.watchedAt != null || "${item.type}:${item.id}" in libraryState.watchedTokens,
        userRating = libraryManager.ratingFor(item.id, item.type),
        item = item,
        manager = libraryManager,
        state = libraryState,
        onClick = { onOpen(item) },
        modifier = Modifier.width(150.dp),
    )
}

/** A titled row of saved titles; an empty list says so. */
@Composable
internal fun TvSavedRow(title: String, items: List<SavedTitle>, libraryManager: LibraryManager, libraryState: LibraryState, onOpen: (SavedTitle) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // An empty list shows a placeholder line instead of an empty row under the title.
        if (items.isEmpty()) {
            Text("Nothing here yet", color = TvMuted, fontSize = 16.sp)
        } else {
            // The content is built once per composition, then called with the LazyItemScope and
            // index for each slot.
            val content = TvSavedRowItemContent(items, libraryManager, libraryState, onOpen)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                items(items.size) { index -> content(this, index) }
            }
        }
    }
}

/** An AI pick: its poster, why it was picked, and a button that recommends it to a friend. */
@Composable
internal fun TvRecommendationCard(
    pick: AiPick,
    item: StremioMetaItem,
    libraryManager: LibraryManager,
    libraryState: LibraryState,
    onOpen: () -> Unit,
    onRecommend: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
        // The lambda ignores the item TvMetaCard hands back and calls onOpen, since this card
        // already holds its item.
        TvMetaCard(item, libraryManager, libraryState) { onOpen() }
        Column(Modifier.width(340.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(item.name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // A blank reason is skipped. Confidence is printed as given, followed by %, with no
            // range check.
            if (pick.reason.isNotBlank()) Text(pick.reason, color = Color(0xFFD0D6DE), fontSize = 16.sp)
            Text("Match ${pick.confidence}%", color = TvMuted, fontSize = 14.sp)
            Button(onClick = onRecommend, colors = tvButtonColors) { Text("Recommend to a friend") }
        }
    }
}

/** One episode in the details' list: number, title, release date, and a check once watched. */
@Composable
internal fun TvEpisodeRow(
    item: StremioMetaItem,
    video: StremioVideo,
    selected: Boolean,
    libraryManager: LibraryManager,
    libraryState: LibraryState,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // An episode's token adds the video id after type and id, so each episode is tracked apart
    // from the title-level token that TvMetaCard checks.
    val watched = "${item.type}:${item.id}:${video.id}" in libraryState.watchedTokens
    // selected goes to both the background and the border along with focus, so the chosen episode
    // can be styled even when unfocused.
    Row(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .clip(RoundedCornerShape(12.dp))
            .background(tvFocusBackground(focused, selected))
            .border(tvFocusBorder(focused, selected), RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A missing episode number shows as "E?".
        Text("E${video.episode ?: "?"}", color = TvMuted, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text(video.title, color = Color.White, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only the first ten characters of released are shown; shorter strings appear whole.
            video.released?.take(10)?.let { Text(it, color = TvMuted, fontSize = 13.sp) }
        }
        if (watched) Icon(Icons.Default.CheckCircle, contentDescription = "Watched", tint = Color.White, modifier = Modifier.size(20.dp))
    }
}

/** One source in the streams list: its title and summary (add-on, cache, resolution, seeders, size). */
@Composable
internal fun TvStreamButton(stream: StremioStream, onClick: (StremioStream) -> Unit) {
    // This uses the same per-button focus flag as the poster card. The click passes the stream
    // back, so one handler serves the whole list.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .clip(RoundedCornerShape(12.dp))
            .background(tvFocusBackground(focused, false))
            .border(tvFocusBorder(focused), RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick(stream) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stream.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(TvSourcePolicy.sourceSummary(stream), color = TvMuted, fontSize = 14.sp)
    }
}
