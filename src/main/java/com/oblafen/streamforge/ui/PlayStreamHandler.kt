/*
 * Binds the playback engine, the Stremio client, the screen's state holders, the app and a
 * coroutine scope into a callback that takes a chosen stream. A stream list can then hold one
 * function object instead of these handles.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioStream
import kotlinx.coroutines.CoroutineScope

/** Plays the chosen stream. */
private class PlayStreamHandler(
    private val playback: StreamPlaybackEngine,
    private val stremio: StremioClient,
    private val browserState: State<StremioBrowserState>,
    private val pending: MutableState<StremioStream?>,
    private val artwork: MutableState<String?>,
    private val playingItem: MutableState<SavedTitle?>,
    private val playerOpen: MutableState<Boolean>,
    private val library: LibraryManager,
    private val resumePositionMs: MutableLongState,
    private val app: StreamForgeApp,
    private val screenScope: CoroutineScope
) : (StremioStream) -> Unit {
    /**
     * Every call forwards the eleven held values in a fixed order, with the stream last, to
     * streamForgeScreenPlayStream. That order must match the helper's parameter list. State
     * holders are passed as objects, so the helper reads their values at call time, not at
     * construction.
     */
    override fun invoke(stream: StremioStream) = streamForgeScreenPlayStream(playback, stremio, browserState, pending, artwork, playingItem, playerOpen, library, resumePositionMs, app, screenScope, stream)
}
