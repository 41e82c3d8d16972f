/*
 * Zero-argument callback bound to one addon; each invocation calls setAddonsPageMenuAddon with
 * menuAddonState and that addon.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.stremio.StremioAddon

internal class SetMenuAddonAction(
    private val addon: StremioAddon,
    private val menuAddonState: MutableState<StremioAddon?>
) : () -> Unit {
    override operator fun invoke() {
        setAddonsPageMenuAddon(menuAddonState, addon)
    }
}
