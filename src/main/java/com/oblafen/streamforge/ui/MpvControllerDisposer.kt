/*
 * Releases an optional player when its Compose effect is disposed; a null player is skipped.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.DisposableEffectResult

import com.oblafen.streamforge.player.MpvController

internal class MpvControllerDisposer(
    private val player: MpvController?,
) : DisposableEffectResult {
    override fun dispose() {
        player?.release()
    }
}
