/*
 * Packages the nine player, library and session values that closePlayer needs into a no-argument
 * callback, so a caller can close playback without gathering them itself.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioStream

private class ClosePlayerAction(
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
        // Arguments are positional and must follow closePlayer's parameter order; playbackError
        // and autoSubtitleUrl share the type MutableState<String?>, so swapping them would still
        // compile yet wire the wrong state.
        closePlayer(
            playbackEngine,
            player,
            playingItem,
            libraryManager,
            playerSessionOpen,
            playbackError,
            pendingStream,
            resumePositionMs,
            autoSubtitleUrl
        )
    }
}
