/*
 * Exposes StremioClient.setAddonPaused as a two-argument function value, passing the Boolean
 * straight through as the paused flag.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioAddon
import com.oblafen.streamforge.stremio.StremioClient

internal class SetAddonPausedFunction(private val receiver: StremioClient) : (StremioAddon, Boolean) -> Unit {
    override fun invoke(addon: StremioAddon, paused: Boolean) = receiver.setAddonPaused(addon, paused)
}
