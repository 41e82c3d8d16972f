/*
 * Renders the spoiler switch row: a bold title, a description chosen from the current mode, and a
 * Switch whose state lives in the caller's MutableState holders. The holders are delegated to
 * local vars, so reads and writes here go straight to shared state. Any other composable observing
 * those holders therefore recomposes on a toggle.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** Spoiler-mode switch. Picking a mode clears any earlier answer, context note and error. */
@Composable
internal fun LazyItemScope.PlaybackStageSpoilerRow(
    playerAiSpoilerSafe: MutableState<Boolean>,
    playerAiAnswer: MutableState<String?>,
    playerAiContextNote: MutableState<String?>,
    playerAiError: MutableState<String?>,
) {
    // Each delegated var reads and writes its holder's value directly, so assignments inside the
    // lambda change shared state, not local copies.
    var spoilerSafe by playerAiSpoilerSafe
    var answer by playerAiAnswer
    var contextNote by playerAiContextNote
    var error by playerAiError
    // This is a snapshot read during the current composition and only feeds the Switch's checked
    // state.
    val current = spoilerSafe
    // The lambda is rebuilt only when the caller passes different answer, note or error holder
    // instances; otherwise the same one is reused across recompositions.
    val modeChoice = remember(playerAiAnswer, playerAiContextNote, playerAiError) {
        { safe: Boolean ->
            spoilerSafe = safe
            answer = null
            contextNote = null
            error = null
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the remaining width, so the Switch keeps its
        // natural size at the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Avoid spoilers", fontWeight = FontWeight.Bold)
            Text(
                text = if (spoilerSafe) {
                    "Do not use anything revealed after the current timestamp."
                } else {
                    "Later scenes, episodes, and outcomes may be discussed."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The checked track and border use the app's Accent colour, and the unchecked track is
        // white at 24% alpha.
        Switch(
            checked = current,
            onCheckedChange = modeChoice,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Accent,
                checkedBorderColor = Accent,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Color.White.copy(alpha = 0.24f),
                uncheckedBorderColor = Color.White.copy(alpha = 0.40f),
            ),
        )
    }
}
