/*
 * Shows the player's current aspect label as plain text in a row. The text is read from the
 * controller whenever this content composes.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.oblafen.streamforge.player.MpvController

internal class AspectLabel(
    private val player: MpvController
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(player.aspectLabel)
    }

}
