/*
 * Draws the trailer dialog's volume icon from a shared MutableState flag, so an instance can serve
 * as a no-argument composable lambda.
 */
package com.oblafen.streamforge.trailers

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class TitleTrailerDialogMuteIcon(
    private val muted: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Each read of muted.value recomposes on change; when muted is false it shows VolumeUp
        // with description "Mute".
        Icon(
            if (muted.value) Icons.Default.VolumeOff else Icons.Default.VolumeUp,
            if (muted.value) "Unmute" else "Mute",
        )
    }
}
