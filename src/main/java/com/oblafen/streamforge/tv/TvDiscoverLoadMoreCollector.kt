/*
 * Collects pairs of last visible index and total count from a scrolling grid, and asks the client
 * for the next catalog page as the user nears the end. The shared requestedAtSourceSize holds the
 * source size at the last request. This allows one request per source size, and a new one once the
 * source has grown.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

import kotlinx.coroutines.flow.FlowCollector

internal class TvDiscoverLoadMoreCollector<T>(
    private val browseSource: List<StremioMetaItem>,
    private val stremio: StremioClient,
    private val state: State<StremioBrowserState>,
    private val requestedAtSourceSize: MutableIntState,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, totalCount) = value
        // Stops when the catalog reports no further pages, a load is already running, or the count
        // is zero or less.
        if (
            !state.value.catalogHasMore ||
            state.value.isLoading ||
            totalCount <= 0
        ) {
            return
        }
        // Request the next page once the last visible item is within 6 of the end,
        // at most once per source size.
        val loadThreshold = totalCount - 6
        // With 40 items the threshold is 34. A last visible index of 33 returns here, and 34
        // requests a page unless one was already asked for at this source size.
        if (
            lastVisible < loadThreshold ||
            requestedAtSourceSize.intValue == browseSource.size
        ) {
            return
        }
        // Recorded before the load starts, so a later emission at the same source size returns
        // early.
        requestedAtSourceSize.intValue = browseSource.size
        stremio.loadMoreCatalog()
    }
}
