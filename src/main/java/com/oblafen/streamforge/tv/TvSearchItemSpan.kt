package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.oblafen.streamforge.stremio.StremioMetaItem

// Maps a grid index to the span of the item at that index.
private class TvSearchItemSpan(
    private val span: LazyGridItemSpanScope.(StremioMetaItem) -> GridItemSpan,
    private val items: List<StremioMetaItem>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The span lambda runs with the grid's scope as receiver, so it can read line sizes.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // The index must lie within items.
        return span(scope, items[index])
    }
}
