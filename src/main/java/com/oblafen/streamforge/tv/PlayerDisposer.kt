package com.oblafen.streamforge.tv

import androidx.compose.runtime.DisposableEffectResult

import com.oblafen.streamforge.player.MpvController

// Releases the player when the effect leaves composition.
internal class PlayerDisposer(
    private val player: MpvController
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        player.release()
    }
}
