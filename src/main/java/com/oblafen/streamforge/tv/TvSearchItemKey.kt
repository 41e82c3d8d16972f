package com.oblafen.streamforge.tv

import com.oblafen.streamforge.stremio.StremioMetaItem

// Maps a grid index to the key of the item at that index.
private class TvSearchItemKey(
    private val key: (StremioMetaItem) -> Any,
    private val items: List<StremioMetaItem>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items. Keys must be unique, because lazy grids reject duplicates.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
