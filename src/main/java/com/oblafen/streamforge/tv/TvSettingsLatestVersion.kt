/*
 * Renders one settings line showing the version name of the given update info, fixed at
 * construction.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.update.AppUpdateInfo

internal class TvSettingsLatestVersion (
    private val latest: AppUpdateInfo,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingLine("Latest", latest.versionName)
    }
}
