/*
 * Exposes StremioClient.removeAddon as a function value taking the addon, forwarding each call
 * unchanged.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioAddon
import com.oblafen.streamforge.stremio.StremioClient

internal class RemoveAddonFunction(private val receiver: StremioClient) : (StremioAddon) -> Unit {
    override fun invoke(addon: StremioAddon) = receiver.removeAddon(addon)
}
