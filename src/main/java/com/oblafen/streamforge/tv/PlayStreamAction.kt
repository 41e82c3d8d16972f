/*
 * Binds the client, playback engine, browser and library state, and session state into a callback
 * that takes only the chosen StremioStream and forwards everything to playStream.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioStream

/**
 * browser and library are passed on as State holders rather than values read here, so playStream
 * receives the holder objects, not a snapshot taken when this action was built.
 */
private class PlayStreamAction(
    private val stremio: StremioClient,
    private val playbackEngine: StreamPlaybackEngine,
    private val playbackError: MutableState<String?>,
    private val browser: State<StremioBrowserState>,
    private val library: State<LibraryState>,
    private val libraryManager: LibraryManager,
    private val resumePositionMs: MutableLongState,
    private val pendingStream: MutableState<StremioStream?>,
    private val playingItem: MutableState<SavedTitle?>,
    private val autoSubtitleUrl: MutableState<String?>,
    private val playerSessionOpen: MutableState<Boolean>
) : (StremioStream) -> Unit {
    override fun invoke(stream: StremioStream) {
        // The stream goes last, after the eleven captured values; playbackError and
        // autoSubtitleUrl share the type MutableState<String?>, so the compiler does not catch
        // their order.
        playStream(
            stremio,
            playbackEngine,
            playbackError,
            browser,
            library,
            libraryManager,
            resumePositionMs,
            pendingStream,
            playingItem,
            autoSubtitleUrl,
            playerSessionOpen,
            stream
        )
    }
}
