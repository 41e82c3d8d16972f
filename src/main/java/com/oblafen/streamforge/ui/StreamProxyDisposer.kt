/*
 * On effect disposal, stops any proxy held in the shared state, then sets that state to null.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.playback.LocalStreamProxy

internal class StreamProxyDisposer(
    private val streamProxyDelegate: MutableState<LocalStreamProxy?>,
) : DisposableEffectResult {
    override fun dispose() {
        streamProxyDelegate.value?.stop()
        streamProxyDelegate.value = null
    }
}
