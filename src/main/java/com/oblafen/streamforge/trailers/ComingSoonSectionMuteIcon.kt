/*
 * Draws a volume icon from a shared MutableState flag, so an instance can serve as a no-argument
 * composable lambda.
 */
package com.oblafen.streamforge.trailers

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ComingSoonSectionMuteIcon(
    private val muted: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Reading muted.value here ties recomposition to the flag; when muted is true it shows
        // VolumeOff with description "Unmute".
        Icon(
            if (muted.value) Icons.Default.VolumeOff else Icons.Default.VolumeUp,
            if (muted.value) "Unmute" else "Mute",
        )
    }
}
