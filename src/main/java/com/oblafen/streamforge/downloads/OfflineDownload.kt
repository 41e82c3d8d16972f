package com.oblafen.streamforge.downloads

import com.oblafen.streamforge.library.SavedTitle

/**
 * A queued/in-progress/finished offline copy of one playable. Timestamps are epoch millis.
 */
data class OfflineDownload(
    val id: String,
    val title: SavedTitle,
    val sourceUrl: String,
    val localPath: String? = null,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val bytesDownloaded: Long = 0L,
    val bytesTotal: Long = 0L,
    val error: String? = null,
    /** Request headers that belong to the source URL. */
    val requestHeaders: Map<String, String> = emptyMap(),
    val createdAtMs: Long = System.currentTimeMillis(),
    val updatedAtMs: Long = System.currentTimeMillis(),
) {
    /**
     * Fraction in 0..1, and 0 while bytesTotal is unknown (0 or less). Clamped so an overshoot
     * such as 120 of 100 bytes still reads 1.
     */
    val progress: Float
        get() = if (bytesTotal > 0L) (bytesDownloaded.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f
}
