/*
 * Zero-argument callback bound to one addon; each invocation calls onRemove with that same addon.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioAddon

internal class RemoveAddonAction(
    private val onRemove: (StremioAddon) -> Unit,
    private val addon: StremioAddon
) : () -> Unit {
    override operator fun invoke() {
        onRemove(addon)
    }
}
