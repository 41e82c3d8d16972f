/*
 * Adapts an item-based grid span function to the index-based form a lazy grid calls, passing the
 * span scope through unchanged.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class NonNullItemSpanAt(
    private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>,
    private val items: List<Any>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // An index outside items throws, so items must match the grid's item count.
        return span(scope, items[index])
    }
}
