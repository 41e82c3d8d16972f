/*
 * Packs the playback engine, the mpv controller, the library manager and seven Compose state
 * holders into one no-argument function object, so a caller can hand over a single () -> Unit and
 * later trigger closePlayer with all of them.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioStream

/**
 * The state holders are kept by reference, so closePlayer reads and writes whatever values they
 * hold at the moment of the call.
 */
internal class StreamForgeTvScreenClosePlayer(
    private val playbackEngine: StreamPlaybackEngine,
    private val player: MpvController,
    private val playingItem: MutableState<SavedTitle?>,
    private val libraryManager: LibraryManager,
    private val playerSessionOpen: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val pendingStream: MutableState<StremioStream?>,
    private val resumePositionMs: MutableLongState,
    private val autoSubtitleUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Each call reruns closePlayer with the same state holders.
        closePlayer(playbackEngine, player, playingItem, libraryManager, playerSessionOpen, playbackError, pendingStream, resumePositionMs, autoSubtitleUrl)
    }
}
