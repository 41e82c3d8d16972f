/*
 * Renders one offline download as a card with its title, a status line, an optional progress bar
 * and action buttons. A single playable flag, computed on each composition, gates both the card's
 * click handler and the Play button, and also picks the COMPLETE status text. Play hands the whole
 * download to onPlay, while Cancel and Delete pass only its id to their callbacks.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.downloads.DownloadStatus
import com.oblafen.streamforge.downloads.OfflineDownload
import com.oblafen.streamforge.downloads.OfflineDownloadManager
import java.io.File

@Composable
internal fun DownloadItem(
    download: OfflineDownload,
    onPlay: (OfflineDownload) -> Unit,
    onCancel: (String) -> Unit,
    onDelete: (String) -> Unit
) {
    // Play only when the on-disk file looks like a real media file.
    val playableFile = download.localPath?.takeIf { it.isNotBlank() }?.let(::File)
    // All three checks must pass: a COMPLETE download with a null or blank localPath is not
    // playable and shows "File missing".
    val playable = download.status == DownloadStatus.COMPLETE &&
        playableFile != null &&
        OfflineDownloadManager.looksLikeMediaFile(playableFile)
    val cardModifier = if (playable) {
        // Keyed on onPlay and download, so the same click lambda is kept across recompositions
        // until either one changes.
        Modifier.clickable(onClick = remember(onPlay, download) { { onPlay(download) } })
    } else {
        Modifier
    }
    Card(
        modifier = cardModifier,
        colors = CardDefaults.cardColors(containerColor = Panel)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(download.title.name, fontWeight = FontWeight.Bold)
            download.title.videoTitle?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            val status = when (download.status) {
                // A queued download with a non-blank error shows that error instead of "Queued".
                DownloadStatus.QUEUED -> download.error?.takeIf { it.isNotBlank() } ?: "Queued"
                // The fraction is scaled and truncated, e.g. progress 0.456 gives "Downloading
                // 45%".
                DownloadStatus.DOWNLOADING -> "Downloading ${(download.progress * 100).toInt()}%"
                DownloadStatus.COMPLETE -> if (playable) "Ready offline · Tap to play" else "File missing"
                // Only a null error falls back to "Failed"; a blank error is shown as is.
                DownloadStatus.FAILED -> download.error ?: "Failed"
                DownloadStatus.CANCELLED -> "Cancelled"
            }
            Text(status, color = Accent)
            if (download.status == DownloadStatus.DOWNLOADING) {
                // The lambda form lets the indicator read progress when it draws rather than
                // taking a fixed value.
                val progress = remember(download) { { download.progress } }
                LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (playable) {
                    Button(onClick = remember(onPlay, download) { { onPlay(download) } }) { Text("Play") }
                }
                // Cancel only appears while work is pending; Delete below is shown for every
                // status.
                if (download.status == DownloadStatus.DOWNLOADING || download.status == DownloadStatus.QUEUED) {
                    OutlinedButton(onClick = remember(onCancel, download) { { onCancel(download.id) } }) { Text("Cancel") }
                }
                OutlinedButton(onClick = remember(onDelete, download) { { onDelete(download.id) } }) { Text("Delete") }
            }
        }
    }
}
