/*
 * Renders the single control for the app update flow, picking one of four views from the observed
 * update state and forwarding clicks to the update manager. The branches are checked in order, so
 * an active download hides every button.
 */
package com.oblafen.streamforge.tv

import android.app.Activity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.oblafen.streamforge.update.AppUpdateManager
import com.oblafen.streamforge.update.AppUpdateState

internal class TvSettingsUpdateAction (
    private val activity: Activity?,
    private val updateManager: AppUpdateManager,
    private val updateDelegate: State<AppUpdateState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        when {
            // A null progress is shown as zero, giving "Downloading 0%" before the first report.
            tvSettingsUpdate(updateDelegate).downloading -> Text(
                "Downloading ${tvSettingsUpdate(updateDelegate).downloadProgress ?: 0}%",
                color = Color.White,
            )

            // Install needs both a downloaded file and an activity; with no activity this branch
            // is skipped and the later branches decide.
            tvSettingsUpdate(updateDelegate).downloadedUri != null && activity != null -> Button(
                onClick = { updateManager.installUpdate(activity) },
                content = { Text("Install") },
            )

            // With no update known, the fallback button starts a check and stays disabled while
            // that check runs.
            tvSettingsUpdate(updateDelegate).updateAvailable -> Button(
                onClick = updateManager::downloadUpdate,
                content = { Text("Download") },
            )

            else -> Button(
                onClick = { updateManager.checkForUpdates(true) },
                enabled = !tvSettingsUpdate(updateDelegate).checking,
                content = {
                    Text(
                        if (tvSettingsUpdate(updateDelegate).checking) {
                            "Checking…"
                        } else {
                            "Check for updates"
                        }
                    )
                },
            )
        }
    }
}
