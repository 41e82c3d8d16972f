/*
 * Shows a modal update prompt over the TV screen, driven entirely by AppUpdateManager's state
 * flow. The prompt appears only when the user is signed in, the manager says to prompt and a
 * latest release is known. Its buttons call back into the manager (downloadUpdate, installUpdate,
 * dismissPrompt), which changes that same state, so the overlay redraws with progress, the install
 * button, or no prompt at all. The Activity is used only to start the install.
 */
package com.oblafen.streamforge.tv

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.streamforge.update.AppUpdateManager
import com.oblafen.streamforge.update.UpdateChangelogNotes

/** Update prompt over the TV screen: download, then install; a required update can't be dismissed. */
@Composable
fun TvAppUpdateOverlay(activity: Activity, updateManager: AppUpdateManager, signedIn: Boolean) {
    // collectAsState recomposes the overlay on every state change the manager's calls produce.
    val state by updateManager.state.collectAsState()
    val latest = state.latest
    // All three conditions are needed, and the return comes before any layout. After this line
    // latest is known to be non-null.
    if (!signedIn || !state.shouldPrompt || latest == null) return
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(640.dp).background(TvPanel, RoundedCornerShape(16.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Cinemize ${latest.versionName} is available", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            UpdateChangelogNotes(latest.releaseNotes, maxNotes = 8, headerColor = Color.White, notesColor = Color(0xFFD0D6DE))
            state.error?.let { Text(it, color = Color(0xFFFFA0A0)) }
            // Progress text shows only while downloading and with a known percentage, so a
            // leftover value after the download ends is hidden.
            state.downloadProgress?.takeIf { state.downloading }?.let { Text("Downloading… $it%", color = Color.White) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Once a downloaded URI exists, the main action switches from download to install.
                // Download is disabled during a download so it can't be started twice.
                if (state.downloadedUri != null) {
                    Button(onClick = { updateManager.installUpdate(activity) }) { Text("Install update") }
                } else {
                    Button(onClick = { updateManager.downloadUpdate() }, enabled = !state.downloading) { Text("Download update") }
                }
                // Later is hidden for a required update and during a download, so neither can be
                // dismissed midway.
                if (!state.required && !state.downloading) {
                    OutlinedButton(onClick = { updateManager.dismissPrompt() }) { Text("Later") }
                }
            }
        }
    }
}
