/*
 * Draws a white play/pause icon that shows the opposite of the current state: when paused it shows
 * the play arrow labelled "Play", and otherwise the pause symbol labelled "Pause".
 */
package com.oblafen.streamforge.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class CastMiniBarPlayPauseIcon(private val paused: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            if (paused) Icons.Default.PlayArrow else Icons.Default.Pause,
            contentDescription = if (paused) "Play" else "Pause",
            tint = Color.White,
        )
    }
}
