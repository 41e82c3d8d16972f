/*
 * Binds a Stremio client and an error state into a one-argument callback that sends each Ask AI
 * selection to openMeta.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

/**
 * Holds both references so every invocation reuses the same client and error state.
 */
private class AiOpenMeta(
    private val stremio: StremioClient,
    private val playbackError: MutableState<String?>
) : (StremioMetaItem) -> Unit {
    override fun invoke(meta: StremioMetaItem) {
        openMeta(stremio, playbackError, meta)
    }
}

/** Ask AI opens an answer's details. */
internal fun aiSelectAction(stremio: StremioClient, playbackError: MutableState<String?>): (StremioMetaItem) -> Unit =
    AiOpenMeta(stremio, playbackError)
