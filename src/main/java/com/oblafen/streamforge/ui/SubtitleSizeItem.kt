/*
 * Draws a subtitle-size setting as a title, a hint and a row of four equal-width preset buttons. A
 * click first stores the preset in the caller-owned localSubScale. It then sends the preset either
 * to the cast receiver, together with the current colour and background flag, or to the local mpv
 * player as a scale alone, and finally reports the full style through onSubtitleStyleChanged.
 * Because localSubScale is Compose state, that write recomposes the row and moves the highlighted
 * border to the chosen button.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.player.MpvController
import kotlin.math.abs

@Composable
internal fun LazyItemScope.SubtitleSizeItem(
    isCasting: Boolean,
    castPlayback: CastPlaybackController,
    subtitleColor: String,
    player: MpvController?,
    onSubtitleStyleChanged: (scale: Float, color: String, bg: Boolean) -> Unit,
    localSubScale: MutableState<Float>,
    localSubBg: MutableState<Boolean>,
) {
    Text("Subtitle size", color = Accent, fontWeight = FontWeight.Bold)
    Text("How large the subtitle text appears on screen.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(6.dp))
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each preset is compared to the current scale within 0.01 to pick its border, so a scale
        // such as 1.1 set elsewhere highlights no button.
        for (s in listOf(0.8f, 1.0f, 1.25f, 1.5f)) {
            OutlinedButton(
                onClick = {
                    localSubScale.value = s
                    // While casting the whole style goes to the receiver; locally only the scale changes
                    if (isCasting) {
                        // The background flag is read from localSubBg at click time, so a toggle
                        // made before this click is sent along with the new scale.
                        castPlayback.applySubtitleStyle(s, subtitleColor,
                            localSubBg.value)
                    } else {
                        // With no player this does nothing, yet the scale is still stored and the
                        // callback still fires.
                        player?.applySubtitleScale(s.toDouble())
                    }
                    onSubtitleStyleChanged(
                        localSubScale.value, subtitleColor, localSubBg.value)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(
                    1.dp,
                    if (abs(localSubScale.value - s) < 0.01f)
                        Accent else Color.White.copy(alpha = 0.35f)),
                contentPadding = PaddingValues(0.dp),
            ) { Text("${s}x") }
        }
    }
}
