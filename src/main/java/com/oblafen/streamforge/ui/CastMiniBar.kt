/*
 * Draws a rounded, shadowed bar with two touch zones. The artwork, title and device text form one
 * clickable row that takes whatever width the four icon buttons leave, and each button forwards to
 * its own callback. The composable keeps no state of its own: paused only chooses the toggle's
 * icon, and every action goes back to the caller.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * What plays on the TV while the player is closed: artwork, title and device; a tap on it opens the player, and
 * its buttons go back or forward 10 seconds, pause or play, and stop casting.
 */
@Composable
internal fun CastMiniBar(
    title: String,
    deviceName: String?,
    paused: Boolean,
    artwork: String?,
    modifier: Modifier,
    onExpand: () -> Unit,
    onSeekBack: () -> Unit,
    onTogglePause: () -> Unit,
    onSeekForward: () -> Unit,
    onStop: () -> Unit,
) {
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = Panel, shadowElevation = 6.dp) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets this row take all the space the buttons don't need. The buttons are
            // its siblings, not its children, so tapping them never reaches onExpand.
            Row(Modifier.weight(1f).clickable(onClick = onExpand), verticalAlignment = Alignment.CenterVertically) {
                // The clipped Bg tile keeps a 44dp rounded square in place when artwork is null or
                // the image has not loaded yet.
                Box(Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(Bg)) {
                    AsyncImage(model = artwork, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(44.dp))
                }
                // The inner weight makes long title and device lines end in an ellipsis instead of
                // pushing the artwork out of the row.
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A null deviceName falls back to the word TV, so the line reads "Casting to
                    // TV".
                    Text(
                        "Casting to ${deviceName ?: "TV"}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            IconButton(onClick = onSeekBack) { Icon(Icons.Default.Replay10, contentDescription = "Back 10 seconds", tint = Color.White) }
            // The value returned for paused is invoked at once as this button's content.
            IconButton(onClick = onTogglePause) { CastMiniBarPlayPauseIcon(paused)() }
            IconButton(onClick = onSeekForward) { Icon(Icons.Default.Forward10, contentDescription = "Forward 10 seconds", tint = Color.White) }
            // Stop is tinted Accent, while the other three buttons are white.
            IconButton(onClick = onStop) { Icon(Icons.Default.Stop, contentDescription = "Stop casting", tint = Accent) }
        }
    }
}
