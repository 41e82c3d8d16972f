/*
 * Labels the download button with the newest known release's version name.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.oblafen.streamforge.update.AppUpdateState

@Composable
fun RowScope.DownloadButtonLabel(update: State<AppUpdateState>) {
    // Falls back to "Download update" when latest is null or has no version name.
    Text("Download ${update.value.latest?.versionName ?: "update"}")
}
