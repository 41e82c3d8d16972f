/*
 * Used as the disposal result of a Compose DisposableEffect: it stops the proxy held in the shared
 * state, if there is one, and then clears that state to null.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.playback.LocalStreamProxy

class TvPlaybackStageStreamProxyDisposer(
    private val streamProxyState: MutableState<LocalStreamProxy?>
) : DisposableEffectResult {
    override fun dispose() {
        val streamProxy = streamProxyState.value
        streamProxy?.stop()
        streamProxyState.value = null
    }
}
