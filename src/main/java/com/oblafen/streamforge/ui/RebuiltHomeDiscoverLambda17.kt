/*
 * Stores every argument RebuiltDiscoverPage takes and exposes them as a (Composer?, Int) function.
 * Compose content can therefore be passed as an object and invoked later. Each call forwards the
 * stored values with the composer and change flags it receives, so the page shows the state
 * captured when the instance was built.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

/**
 * All fields are fixed at construction, so new search text, a new selection or new items need a
 * new instance.
 */
internal class RebuiltHomeDiscoverLambda17(
    private val modifier: Modifier,
    private val state: StremioBrowserState,
    private val client: StremioClient,
    private val manager: LibraryManager,
    private val searchQuery: String,
    private val onSearchChange: (String) -> Unit,
    private val sectionName: String,
    private val onSectionChange: (String) -> Unit,
    private val genre: String,
    private val onGenreChange: (String) -> Unit,
    private val sort: String,
    private val onSortChange: (String) -> Unit,
    private val filter: String,
    private val onFilterChange: (String) -> Unit,
    private val selectedIndex: Int,
    private val items: List<StremioMetaItem>,
    private val onItemClick: (StremioMetaItem) -> Unit,
    private val onRetry: () -> Unit,
    private val listState: LazyListState,
    private val columns: Int,
    private val itemCount: Int,
    private val isLoading: Boolean,
    private val onLoadMore: () -> Unit,
    private val onSearchSubmit: (String) -> Unit,
    private val spacing: Int,
    private val padding: Int,
    private val height: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * changed is the Compose change bitmask; it is forwarded untouched along with the composer.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // The arguments are positional, so their order must match RebuiltDiscoverPage exactly.
        // Adjacent Strings such as sort and filter, or the spacing, padding and height Ints, would
        // still compile if swapped and would misplace values without any error.
        RebuiltDiscoverPage(
            modifier,
            state,
            client,
            manager,
            searchQuery,
            onSearchChange,
            sectionName,
            onSectionChange,
            genre,
            onGenreChange,
            sort,
            onSortChange,
            filter,
            onFilterChange,
            selectedIndex,
            items,
            onItemClick,
            onRetry,
            listState,
            columns,
            itemCount,
            isLoading,
            onLoadMore,
            onSearchSubmit,
            spacing,
            padding,
            height,
            composer,
            changed
        )
    }
}
