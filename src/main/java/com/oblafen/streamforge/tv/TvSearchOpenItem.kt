/*
 * Holds one item and its open callback; invoking it calls onOpen with that item.
 */
package com.oblafen.streamforge.tv

import com.oblafen.streamforge.stremio.StremioMetaItem

private class TvSearchOpenItem(
    private val item: StremioMetaItem,
    private val onOpen: (StremioMetaItem) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(item)
    }
}
