/*
 * Shows a progress label on the ask-AI control while the loading flag is true and a prompt
 * otherwise.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PlaybackStageAskAiLabel(playerAiLoading: MutableState<Boolean>) {
    Text(if (playerAiLoading.value) "Analyzing…" else "Ask about this moment")
}
