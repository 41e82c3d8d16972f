/*
 * Captures eighteen values for building a lazy grid, among them a Stremio client, a coroutine
 * scope, the grid state and paging state holders, and when called with a LazyGridScope hands all
 * of them plus that scope to streamForgeTvScreenLambda3.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlinx.coroutines.CoroutineScope

/**
 * config is a Triple of three string lists; items and results are kept as separate lists, and only
 * results allows null entries.
 */
class StreamForgeTvScreenLambda21(val items: List<StremioMetaItem>,
    val query: String,
    val client: StremioClient?,
    val config: Triple<List<String>, List<String>, List<String>>,
    val scope: CoroutineScope,
    val gridState: LazyGridState,
    val loading: MutableState<Boolean>,
    val selected: MutableState<PagedCatalogState>,
    val focusIndex: MutableIntState,
    val filter: MutableState<String>?,
    val sort: MutableState<String>,
    val hasMore: State<Boolean>,
    val pageKey: MutableState<String>,
    val results: List<StremioMetaItem?>,
    val region: String?,
    val libraryState: LibraryState,
    val libraryManager: LibraryManager?,
    val onOpen: (StremioMetaItem) -> Unit?) : Function1<LazyGridScope, Unit> {
    override fun invoke(p1: LazyGridScope) {
        // sort and pageKey are both MutableState<String> and filter is the nullable form of that
        // type, so swapping sort and pageKey here, or putting either one in filter's slot, would
        // still compile.
        streamForgeTvScreenLambda3(items, query, client, config, scope, gridState, loading, selected, focusIndex, filter, sort, hasMore, pageKey, results, region, libraryState, libraryManager, onOpen, p1)
    }


}
