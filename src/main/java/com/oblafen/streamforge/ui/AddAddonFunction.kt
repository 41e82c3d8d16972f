/*
 * Exposes StremioClient.addAddon as a function value taking the addon URL.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioClient

internal class AddAddonFunction(private val receiver: StremioClient) : (String) -> Unit {
    override fun invoke(url: String) = receiver.addAddon(url)
}
