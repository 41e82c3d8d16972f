/*
 * Click action for a stream source. It first hides the player settings by clearing their flag,
 * then passes the chosen stream to sourceClick.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.stremio.StremioStream

internal class SourceSelectAction(
    private val sourceClick: (StremioStream) -> Unit,
    private val stream: StremioStream,
    private val showPlayerSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPlayerSettings.value = false
        sourceClick(stream)
    }
}
