/*
 * Adapts StremioClient.loadDetails into a (StremioMetaItem) -> Unit callback, passing each item
 * through unchanged.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

internal class LoadDetailsFunction(private val client: StremioClient) : Function1<StremioMetaItem, Unit> {
    override fun invoke(item: StremioMetaItem) {
        client.loadDetails(item)
    }
}
