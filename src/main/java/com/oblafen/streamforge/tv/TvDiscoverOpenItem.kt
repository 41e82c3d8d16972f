/*
 * Binds one meta item to the open callback as a no-argument click handler that reports that item.
 */
package com.oblafen.streamforge.tv

import com.oblafen.streamforge.stremio.StremioMetaItem

internal class TvDiscoverOpenItem(
    private val onOpen: (StremioMetaItem) -> Unit,
    private val item: StremioMetaItem,
) : () -> Unit {
    override fun invoke() = onOpen(item)
}
