/*
 * Turns playStream into a callable object of type (StremioStream) -> Unit. The eleven references
 * captured at construction are stored as fields and passed along, in the same order, on each call.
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

internal class PlayStreamHandler2(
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
        // The holders are passed by reference, not read here, so playStream sees their values at
        // call time rather than at construction. The incoming stream is the final argument.
        playStream(
            playback, stremio, browserState, pending, artwork, playingItem,
            playerOpen, library, resumePositionMs, app, screenScope, stream,
        )
    }
}
