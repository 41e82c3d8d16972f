/*
 * Binds a client and one item into a no-argument callback that forwards that item to loadDetails
 * on each call.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

/**
 * Loads the details of the tapped recommendation.
 */
internal class ForYouLoadDetails(
    private val client: StremioClient,
    private val item: StremioMetaItem,
) : () -> Unit {
    override fun invoke() {
        client.loadDetails(item)
    }
}
