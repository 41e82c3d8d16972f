/*
 * Enqueues a title with its cast URL and headers for offline download and reports the outcome in a
 * toast.
 */
package com.oblafen.streamforge.ui

import android.widget.Toast

import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.library.SavedTitle

internal suspend fun queueDownload(
    app: StreamForgeApp,
    title: SavedTitle,
    castUrl: String,
    castRequestHeaders: Map<String, String>,
) {
    // Exceptions from enqueue are caught and shown in a long toast with their message, or
    // "Download failed" if the message is null.
    runCatching {
        app.offlineDownloads.enqueue(title, castUrl, castRequestHeaders)
    }.onSuccess {
        Toast.makeText(app, "Download queued", Toast.LENGTH_SHORT).show()
    }.onFailure { throwable ->
        Toast.makeText(app, throwable.message ?: "Download failed", Toast.LENGTH_LONG).show()
    }
}
