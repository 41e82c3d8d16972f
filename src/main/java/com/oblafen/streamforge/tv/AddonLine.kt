/*
 * Renders one addon row by looking up the addon at the given index and passing its name and
 * manifest URL to SettingLine.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.stremio.StremioAddon

class AddonLine(private val items: List<StremioAddon>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val addon = items[index]
        SettingLine(addon.name, addon.manifestUrl)
    }
}
