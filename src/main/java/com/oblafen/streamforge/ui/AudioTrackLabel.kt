/*
 * Shows the controller's audio track label in a row with an "Audio: " prefix, so a label of
 * "English" is displayed as "Audio: English".
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.oblafen.streamforge.player.MpvController

internal class AudioTrackLabel(
    private val player: MpvController
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Audio: ${player.audioTrackLabel}")
    }

}
