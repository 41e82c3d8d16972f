/*
 * Lays out an episode's action buttons in a centered, wrapping row. Below them it adds a titled
 * row of collection chips, but only when the caller allows collections and at least one collection
 * is editable. Every input is passed straight through to EpisodeRowActions or
 * EpisodeRowCollectionChips, and nothing here holds state of its own.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import kotlinx.coroutines.CoroutineScope

/**
 * Episode actions and, when allowed, editable-collection chips.
 * Content of [EpisodeRow].
 */
@Composable
internal fun EpisodeRowContent(
    watched: Boolean,
    savedEpisode: SavedTitle,
    episodeActions: MutableState<Boolean>,
    app: StreamForgeApp,
    library: LibraryManager,
    libraryState: LibraryState,
    parent: StremioMetaItem,
    streams: List<StremioStream>,
    downloadScope: CoroutineScope,
    canCollections: Boolean,
) {
    // Twelve dp gaps separate the action row, the heading and the chip row.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Actions wrap onto more lines when the width runs out, and each line is centered
        // horizontally.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            EpisodeRowActions(
                watched = watched,
                library = library,
                savedEpisode = savedEpisode,
                episodeActions = episodeActions,
                downloadScope = downloadScope,
                app = app,
                libraryState = libraryState,
                streams = streams,
            )
        }
        // Checking for an editable collection here keeps the heading from showing above an empty
        // chip row, since the chips composable filters collections the same way.
        if (canCollections && libraryState.collections.any { it.canEdit }) {
            Text("Add to collection", fontWeight = FontWeight.Bold)
            // Chips wrap with tighter six dp spacing than the action buttons.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                EpisodeRowCollectionChips(
                    libraryState = libraryState,
                    parent = parent,
                    library = library,
                )
            }
        }
    }
}
