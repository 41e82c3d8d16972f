/*
 * Draws the subtitle sync panel: a header showing the current delay with a close button, and a row
 * of five buttons that shift or reset that delay. The delay is kept in subtitleDelayMs as
 * milliseconds. Each press first updates that state, then pushes the new total to the cast session
 * or to the local mpv player, depending on isCasting. Closing only clears showSubtitleSync, so the
 * parent decides whether the panel is shown.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.player.MpvController

internal class SubtitleSyncContent(private val subtitleDelayMs : MutableLongState, private val showSubtitleSync : MutableState<Boolean>, private val isCasting : Boolean, private val castPlayback : CastPlaybackController, private val player : MpvController?) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(
                horizontal = 14.dp,
                vertical = 12.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The "+" prefix is added only for zero or positive values, because negative
                // values already carry their own minus sign. For example, 1500 ms shows "+1.5s",
                // -500 ms shows "-0.5s" and 0 shows "+0.0s".
                Text(
                    text = "Subtitle sync  " +
                        "${(if (subtitleDelayMs.longValue >= 0) "+" else "")}${(subtitleDelayMs.longValue / 1000.0)}s",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
                IconButton(
                    onClick = { showSubtitleSync.value = false },
                    content = { Icon(Icons.Filled.Close, "Close") },
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Steps are in milliseconds and add to the current delay, so two "+0.5" presses
                // starting from 0 give 1000 ms. "Reset" is matched by its label rather than by its
                // zero step, since adding 0 would leave the delay unchanged.
                listOf(
                    "−1" to -1_000L,
                    "−0.5" to -500L,
                    "Reset" to 0L,
                    "+0.5" to 500L,
                    "+1" to 1_000L,
                ).forEach { (label, step) ->
                    OutlinedButton(
                        onClick = {
                            subtitleDelayMs.longValue = if (label == "Reset") 0L else subtitleDelayMs.longValue + step
                            // Cast receivers take milliseconds, mpv takes seconds
                            if (isCasting) {
                                // This reads the state that was just written, so the receiver gets
                                // the new total delay rather than the step.
                                castPlayback.setSubtitleDelay(subtitleDelayMs.longValue)
                            } else {
                                // When player is null nothing is sent and only the shown delay
                                // changes. The value is converted here, so for example 1500 ms
                                // becomes 1.5.
                                player?.setSubtitleDelay(subtitleDelayMs.longValue / 1000.0)
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.45f)),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // Each button takes an equal fifth of the row through weight(1f), so a
                        // label that doesn't fit is cut off with an ellipsis on one line rather
                        // than wrapping or widening the button.
                        Text(
                            text = label,
                            color = Color.White,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                }
            }
        }
    }

}
