package com.oblafen.streamforge.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.downloads.DownloadStatus
import com.oblafen.streamforge.downloads.OfflineDownload
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.stremio.StremioStream
import java.io.File

/**
 * Plays a finished download from its file, with no network: the player opens on the downloaded title, from where
 * it was left, and the engine plays the local file.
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
    val path = download.localPath
    if (download.status != DownloadStatus.COMPLETE || path.isNullOrBlank()) {
        Toast.makeText(context, "This download has not finished yet", Toast.LENGTH_SHORT).show()
        return
    }
    val title = download.title
    pending.value = null
    artwork.value = title.background ?: title.poster
    playingItem.value = title
    resumePositionMs.longValue = library.resumeFor(title.id, title.type, title.videoId)
        ?.let { library.usableResumePositionMs(it.playbackPositionMs, it.durationMs) } ?: 0L
    playerOpen.value = true
    playback.playLocalFile(File(path))
}
