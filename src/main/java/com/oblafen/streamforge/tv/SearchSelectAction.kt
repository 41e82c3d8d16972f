/*
 * Binds a Stremio client and an error state into a one-argument callback that forwards each Search
 * result selection to openMeta.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

/**
 * Keeps both references for the life of the callback, so every selection uses the same client and
 * error state.
 */
private class SearchOpenMeta(
    private val stremio: StremioClient,
    private val playbackError: MutableState<String?>
) : (StremioMetaItem) -> Unit {
    override fun invoke(meta: StremioMetaItem) {
        openMeta(stremio, playbackError, meta)
    }
}

/** Search opens a result's details. */
internal fun searchSelectAction(stremio: StremioClient, playbackError: MutableState<String?>): (StremioMetaItem) -> Unit =
    SearchOpenMeta(stremio, playbackError)
