/*
 * Turns the screen state needed to play an offline download into one callback that takes the
 * download. A list can then be given a single function object instead of the individual handles.
 */
package com.oblafen.streamforge.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.downloads.OfflineDownload
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.stremio.StremioStream

/** Plays an offline download. */
internal class PlayOfflineDownloadHandler(
    private val context: Context,
    private val library: LibraryManager,
    private val playback: StreamPlaybackEngine,
    private val pending: MutableState<StremioStream?>,
    private val playingItem: MutableState<SavedTitle?>,
    private val artwork: MutableState<String?>,
    private val resumePositionMs: MutableLongState,
    private val playerOpen: MutableState<Boolean>
) : (OfflineDownload) -> Unit {
    /**
     * Each call passes the eight held values, with the download last, to
     * streamForgeScreenPlayOfflineDownload. The state holders are passed as objects rather than
     * values, so the helper sees and works with the same pending, playingItem, artwork, resume
     * position and playerOpen that the screen reads.
     */
    override fun invoke(download: OfflineDownload) = streamForgeScreenPlayOfflineDownload(context, library, playback, pending, playingItem, artwork, resumePositionMs, playerOpen, download)
}
