/*
 * Binds one item to onOpenMeta, giving a no-argument action that opens it.
 */
package com.oblafen.streamforge.tv

import com.oblafen.streamforge.stremio.StremioMetaItem

internal class TvForYouOpenMetaAction(
    private val onOpenMeta: (StremioMetaItem) -> Unit,
    private val item: StremioMetaItem
) : () -> Unit {
    override fun invoke() = onOpenMeta(item)
}
