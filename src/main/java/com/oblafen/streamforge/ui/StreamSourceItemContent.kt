/*
 * Draws one entry of a lazy list of stream sources as a full-width outlined button. The list index
 * picks the stream from the captured items. The border is accented when that stream matches the
 * current one. A click runs a SourceSelectAction built from the callback, the stream and the
 * shared settings-visibility state.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.stremio.StremioStream

class StreamSourceItemContent(
    private val items: List<StremioStream>,
    private val currentStream: StremioStream?,
    private val onSourceSelected: (StremioStream) -> Unit,
    private val showPlayerSettings: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        with(scope) {
            // The lazy list must be sized to items, since an index outside it throws
            // IndexOutOfBoundsException.
            val stream = items[index]
            // The source that is currently playing gets the accent border.
            val selected = stream.playableInput == currentStream?.playableInput &&
                stream.addonName == currentStream?.addonName
            // Keyed on the callback and the stream, so the action is rebuilt only when either
            // changes. A new showPlayerSettings object is not picked up until then.
            val action = remember(onSourceSelected, stream) {
                SourceSelectAction(onSourceSelected, stream, showPlayerSettings)
            }
            OutlinedButton(
                onClick = action,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(
                    width = 1.dp,
                    color =
                        if (selected) {
                            Accent
                        } else {
                            Color.White.copy(alpha = 0.35f)
                        },
                ),
            ) {
                StreamLabelContent(stream)
            }
        }
    }
}
