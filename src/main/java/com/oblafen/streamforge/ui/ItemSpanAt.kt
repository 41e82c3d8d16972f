/*
 * Turns an item-based span function into the index-based one a lazy grid asks for, by looking up
 * the entry at each index.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAt(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan>{
  override operator fun invoke(
      scope: LazyGridItemSpanScope,
      index: Int,
  ): GridItemSpan {
    val item = items[index]
    return span(scope, item)
  }
}
