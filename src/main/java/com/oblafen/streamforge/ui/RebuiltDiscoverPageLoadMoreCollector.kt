package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableIntState

import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

import kotlinx.coroutines.flow.FlowCollector

/**
 * Requests the next catalog page once the list is scrolled to within four items of its end,
 * at most once per source size.
 */
internal class RebuiltDiscoverPageLoadMoreCollector(
    private val isSearching: Boolean,
    private val state: StremioBrowserState,
    private val browseSource: List<StremioMetaItem>,
    private val client: StremioClient,
    private val requestedAtSourceSize: MutableIntState
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val first = value.component1()
        val second = value.component2()
        // With second = 20, any first of 16 or more qualifies, and second = 0 never does. Nothing
        // is requested while searching or loading, or once the catalog reports no more pages.
        if (!isSearching && state.catalogHasMore && !state.isLoading && second > 0 && first >= second - 4 && requestedAtSourceSize.intValue != browseSource.size) {
            // This is recorded before the request, so later emissions at the same source size are
            // ignored until the list size changes.
            requestedAtSourceSize.intValue = browseSource.size
            client.loadMoreCatalog()
        }
        return
    }
}
