/*
 * Lays out the My Stuff page as one LazyColumn: a heading, then History, Saved, Liked and Watched
 * rows. Each row builder returns a function that is called with the item scope. History cards come
 * from ViewingHistory.cards, and the Watched list is derived from the same history.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.library.ViewingHistory

/**
 * My Stuff: rows of the profile's Watch History (one card per title or episode, newest first), Saved, Liked and
 * Watched titles; a card opens the title's details.
 */
@Composable
fun TvMyStuff(
    history: List<SavedTitle>,
    favorites: List<SavedTitle>,
    liked: List<SavedTitle>,
    libraryManager: LibraryManager,
    library: LibraryState,
    onSelect: (SavedTitle) -> Unit,
) {
    val recent = ViewingHistory.cards(history)
    // Keeps only entries with a watchedAt, one per type and id. The first occurrence in history
    // order wins, so two watched entries of one series give one card.
    val watched = history.filter { it.watchedAt != null }.distinctBy { "${it.type}:${it.id}" }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(36.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item { Text("My Stuff", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black) }
        // Each builder returns a LazyItemScope function, so it is invoked here with this item's
        // scope.
        item { TvMyStuffHistoryRow(recent, libraryManager, library, onSelect)(this) }
        item { TvMyStuffSavedRow(favorites, libraryManager, library, onSelect)(this) }
        item { TvMyStuffLikedRow(liked, libraryManager, library, onSelect)(this) }
        item { TvMyStuffWatchedRow(watched, libraryManager, library, onSelect)(this) }
    }
}
