/*
 * Shows a dialog offering the newer release held in AppUpdateState, and draws nothing when no
 * release is known. The confirm button installs once a downloaded file exists and downloads
 * otherwise. Both buttons are disabled while a download runs. One remembered
 * DismissAppUpdatePrompt handles both outside dismissal and Later, and Later is left out when the
 * update is required.
 */
package com.oblafen.streamforge.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.update.AppUpdateManager
import com.oblafen.streamforge.update.AppUpdateState
import com.oblafen.streamforge.update.UpdateChangelogNotes

/**
 * The newer version's prompt over the screen: download, then install (the file is checked against the
 * release's SHA-256 first); Later hides it until the next check. A required update can't be put off.
 */
@Composable
internal fun AppUpdatePrompt(
    updateManager: AppUpdateManager,
    updateState: AppUpdateState,
    activity: Activity,
) {
    // No known release means no dialog.
    val latest = updateState.latest ?: return
    // Remembered per manager, so recompositions reuse the same dismiss action.
    val dismiss = remember(updateManager) { DismissAppUpdatePrompt(updateManager) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(if (updateState.required) "Update required" else "Cinemize ${latest.versionName} is available") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                UpdateChangelogNotes(latest.releaseNotes, maxNotes = 6, headerColor = Color.White, notesColor = MaterialTheme.colorScheme.onSurfaceVariant)
                // Shown only while downloading and once progress is known; for example,
                // downloading with progress 42 gives "Downloading… 42%", while a null progress
                // shows no line.
                updateState.downloadProgress?.takeIf { updateState.downloading }?.let { Text("Downloading… $it%") }
                // Any update error appears in the theme's error colour under the notes.
                updateState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                onClick = { if (updateState.downloadedUri != null) updateManager.installUpdate(activity) else updateManager.downloadUpdate() },
                enabled = !updateState.downloading,
            ) { AppUpdateButtonLabel(updateState)(this) }
        },
        dismissButton = if (updateState.required) null else {
            { TextButton(onClick = dismiss, enabled = !updateState.downloading) { Text("Later") } }
        },
    )
}
