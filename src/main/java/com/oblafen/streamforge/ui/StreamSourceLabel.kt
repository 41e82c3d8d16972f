/*
 * Builds a label of at most two lines for a stream from its cache status, title and formatted
 * size, and cuts off longer text with an ellipsis.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.oblafen.streamforge.stremio.DebridCacheStatus
import com.oblafen.streamforge.stremio.StremioStream

internal class StreamSourceLabel(
    private val stream: StremioStream
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Only CACHED streams get the "RD+ · " prefix; every other status adds nothing here.
        Text(buildString { if (stream.cacheStatus == DebridCacheStatus.CACHED) {
            append("RD+ · ")
        } 
        // A blank title falls back to the addon name.
        append(stream.title.ifBlank { stream.addonName })
        // The size is appended after " · " only when formatSize returns a non-null, non-blank
        // string.
        formatSize(stream.sizeBytes)?.let {
            if (it.isNotBlank()) {
                append(" · ")
                append(it)
            }
        } }, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }

}
