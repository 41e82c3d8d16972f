/*
 * Renders one episode row of a lazy list by index. The entry at that index is shown as an
 * unselected episode row, and clicking it reports that video to the callback.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioVideo

class TvDetailsEpisodeItem(
    private val items: List<Any>,
    private val item: StremioMetaItem,
    private val libraryManager: LibraryManager,
    private val libraryState: LibraryState,
    private val onEpisode: (StremioVideo) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException unless this index holds a StremioVideo, so only episode
        // indices may be routed here.
        val video = items[index] as StremioVideo
        // Keyed on callback and video, the click lambda stays the same instance across
        // recompositions until either one changes.
        val openEpisode = remember(onEpisode, video) { { onEpisode(video) } }
        TvEpisodeRow(
            item = item,
            video = video,
            selected = false,
            libraryManager = libraryManager,
            libraryState = libraryState,
            onClick = openEpisode,
        )
    }
}
