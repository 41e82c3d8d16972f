/*
 * Renders one settings line pairing the "Installed" caption with the current version name, read
 * from the observed update state through tvSettingsUpdate.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.oblafen.streamforge.update.AppUpdateState

internal class TvSettingsInstalledVersion (
    private val updateDelegate: State<AppUpdateState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingLine("Installed", tvSettingsUpdate(updateDelegate).currentVersionName)
    }
}
