/*
 * Wraps playStream as a Function1 taking a StremioStream, so it can stand in for a plain callback.
 * The playback engine, client, state holders, library, app and coroutine scope given at
 * construction are kept and forwarded on every invocation.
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

internal class PlayStreamHandler3(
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
    private val screenScope: CoroutineScope,
) : Function1<StremioStream, Unit> {
    override fun invoke(stream: StremioStream) {
        // Hands over the same state objects the handler was built with, not snapshots of their
        // values, so playStream reads their contents when a stream is chosen. The stream itself
        // comes last.
        playStream(
            playback, stremio, browserState, pending, artwork, playingItem,
            playerOpen, library, resumePositionMs, app, screenScope, stream,
        )
    }
}
