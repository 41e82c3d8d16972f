package com.oblafen.streamforge.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.downloads.OfflineDownload
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.stremio.StremioStream
import java.io.File

/**
 * Plays a finished download from its file: no add-on stream is chosen, the title (and episode) it
 * holds is the one playing, from where the profile left it, and the player stage opens.
 */
internal fun streamForgeScreenPlayOfflineDownload(
    context: Context,
    library: LibraryManager,
    playback: StreamPlaybackEngine,
    pending: MutableState<StremioStream?>,
    playingItem: MutableState<SavedTitle?>,
    artwork: MutableState<String?>,
    resumePositionMs: MutableLongState,
    playerOpen: MutableState<Boolean>,
    download: OfflineDownload,
) {
    val title = download.title
    val path = download.localPath?.takeIf { it.isNotBlank() }
    if (path == null) {
        Toast.makeText(context, "This download has no file yet", Toast.LENGTH_SHORT).show()
        return
    }
    pending.value = null
    playingItem.value = title
    artwork.value = title.background ?: title.poster
    resumePositionMs.longValue = library.resumeFor(title.id, title.type, title.videoId)
        ?.let { library.usableResumePositionMs(it.playbackPositionMs, it.durationMs) } ?: 0L
    playerOpen.value = true
    playback.playLocalFile(File(path))
}
