/*
 * Renders one episode row of the lazy Details list. Each instance holds the shared title, library
 * and stream data, and the composable invoke is called once per index. It looks up that video,
 * builds its episode action and hands both to EpisodeRow.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioVideo

internal class DetailsEpisodeItem(
    private val items: List<StremioVideo>,
    private val item: StremioMetaItem,
    private val libraryManager: LibraryManager,
    private val libraryState: LibraryState,
    private val streams: List<Any>,
    private val client: StremioClient,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or the lookup throws.
        val video = items[index]
        // Keyed on client and video, so recompositions reuse one callback until either changes.
        val onEpisode = remember(client, video) { episodeAction(client, video) }
        EpisodeRow(video, item, libraryManager, libraryState, streams, onEpisode)
    }
}
