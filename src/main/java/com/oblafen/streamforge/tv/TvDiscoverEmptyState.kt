/*
 * Grid item that shows either a no-content message or a loading message, chosen from the browser
 * state and the session and browse lists.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioMetaItem

internal class TvDiscoverEmptyState(
    private val browseSource: List<StremioMetaItem>,
    private val state: State<StremioBrowserState>,
    private val sessionItems: MutableState<List<StremioMetaItem>>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        // The first clause requires not loading, and the last clause then always holds. The choice
        // therefore rests on loading and on whether any session items, browse items or an empty
        // addon list exist. For example, when loading is done, both lists are empty and two addons
        // are present, the second clause fails and the loading text shows.
        if (
            !state.value.isLoading &&
            (sessionItems.value.isNotEmpty() || browseSource.isNotEmpty() || state.value.addons.isEmpty()) &&
            (sessionItems.value.isNotEmpty() || browseSource.isEmpty() || browseSource.size >= 12 || !state.value.isLoading)
        ) {
            EmptyTvState("No catalog content", "Check that your Cinemize plugins are installed and synced.")
        } else {
            EmptyTvState("Loading Discover…", "Building the same era-balanced mix used on phone.")
        }
    }
}
