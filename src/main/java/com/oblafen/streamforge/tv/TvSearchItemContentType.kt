package com.oblafen.streamforge.tv

import com.oblafen.streamforge.stremio.StremioMetaItem

// Default content type for grid items: no content type.
private object TvSearchItemContentType : Function1<StremioMetaItem, Any?> {
    /**
     * Null gives every item the same content type, so composed slots are reusable across items.
     */
    override fun invoke(item: StremioMetaItem): Any? {
        return null
    }
}
