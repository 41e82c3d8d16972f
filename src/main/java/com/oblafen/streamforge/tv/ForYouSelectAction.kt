/*
 * Binds a Stremio client and an error state into a one-argument callback that forwards each For
 * You pick to openMeta.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaItem

/**
 * Keeps both references for the life of the callback, so every pick uses the same client and error
 * state.
 */
private class ForYouOpenMeta(
    private val stremio: StremioClient,
    private val playbackError: MutableState<String?>
) : (StremioMetaItem) -> Unit {
    override fun invoke(meta: StremioMetaItem) {
        openMeta(stremio, playbackError, meta)
    }
}

/** For You opens a pick's details. */
internal fun forYouSelectAction(stremio: StremioClient, playbackError: MutableState<String?>): (StremioMetaItem) -> Unit =
    ForYouOpenMeta(stremio, playbackError)
