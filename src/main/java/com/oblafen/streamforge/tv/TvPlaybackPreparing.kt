/*
 * Shows the screen while playback prepares: the title over faded artwork, then either the status
 * with progress, peers and rate, or an error. The one FocusRequester moves to whichever button
 * comes first in the current state, and Back calls onCancel. formatPreparingRate shows rates from
 * 1 MB/s up in MB/s with one decimal, for example 1,572,864 B/s as "1.5 MB/s". Lower rates are
 * shown as whole KB/s, for example 512,000 B/s as "500 KB/s", with negative rates shown as 0 KB/s.
 */
package com.oblafen.streamforge.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * While a stream prepares (a magnet's metadata and first pieces through the torrent service): the title over its
 * artwork, the engine's status, progress, peers and download rate; an error with Retry; Cancel (or Back) closes the
 * player.
 */
@Composable
fun TvPlaybackPreparing(
    title: String,
    poster: String?,
    status: String,
    progress: Float,
    peers: Int,
    downloadRate: Long,
    error: String?,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    val firstAction = remember { FocusRequester() }
    // Back behaves like Cancel in both the progress and the error state.
    BackHandler(onBack = onCancel)
    // The remote lands on the first action (Retry after an error, else Cancel).
    LaunchedEffect(error != null) { runCatching { requestFirstActionFocus(firstAction) } }
    Box(Modifier.fillMaxSize().background(TvBackground), contentAlignment = Alignment.Center) {
        if (poster != null) {
            // The artwork fills the screen behind the panel at a quarter opacity, so the text
            // stays readable; with no poster the background colour alone shows.
            AsyncImage(model = poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 0.25f })
        }
        Column(
            modifier = Modifier.width(620.dp).background(TvPanel, RoundedCornerShape(18.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // A non-null error replaces all progress output, whatever the progress values are.
            if (error == null) {
                CircularProgressIndicator(color = TvAccent)
                Text(status, color = Color.White, fontSize = 17.sp)
                // Progress is clamped to 0..1 here and in the percent text, so 1.3 shows full and
                // -0.2 empty. The text truncates, so 0.426 shows 42%.
                LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().height(6.dp), color = TvAccent)
                // Progress towards the first playable pieces, the swarm's peers and the rate they arrive at.
                Text(
                    "${(progress.coerceIn(0f, 1f) * 100).toInt()}%  ·  $peers peer${if (peers == 1) "" else "s"}  ·  ${formatPreparingRate(downloadRate)}",
                    color = TvMuted,
                    fontSize = 15.sp,
                )
            } else {
                Text("Playback error", color = Color(0xFFFFA0A0), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(error, color = Color.White, fontSize = 15.sp)
            }
            // Exactly one button carries firstAction in each branch: Retry after an error, Cancel
            // otherwise. Because the focus effect is keyed on error != null, it runs again when
            // the branch switches and the requester is attached to the other button.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (error != null) {
                    Button(onClick = onRetry, modifier = Modifier.focusRequester(firstAction), colors = tvButtonColors) { Text("Retry") }
                    Button(onClick = onCancel, colors = tvButtonColors) { Text("Cancel") }
                } else {
                    Button(onClick = onCancel, modifier = Modifier.focusRequester(firstAction), colors = tvButtonColors) { Text("Cancel") }
                }
            }
        }
    }
}

/** Bytes per second as KB/s, or MB/s from 1 MB/s on. */
private fun formatPreparingRate(bytesPerSecond: Long): String =
    if (bytesPerSecond >= 1024L * 1024L) "%.1f MB/s".format(bytesPerSecond / (1024.0 * 1024.0)) else "${bytesPerSecond.coerceAtLeast(0L) / 1024L} KB/s"
