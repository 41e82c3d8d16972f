package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioVideo

class SeasonItem(
    private val items: List<Any>,
    private val app: StreamForgeApp,
    private val title: SavedTitle,
    private val libraryState: LibraryState,
    private val onDismiss: () -> Unit,
    private val videosDelegate: MutableState<List<StremioVideo>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Bits 0x6 report whether scope changed; ask the composer only when the caller left them
        // unset.
        if (dirty and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (dirty and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skip the row only when scope and index both count as unchanged and the composer allows
        // skipping.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The items here are season numbers; anything other than an Int throws ClassCastException.
        val season = items[index] as Int

        // Videos without a season number count as season 0
        val seasonEpisodeCount = videosDelegate.value.count { (it.season ?: 0) == season }
        // The click handler captures this row's season and the shared video state.
        TextButton(onClick = { SeasonButtonClick(videosDelegate, season, app, title, libraryState, onDismiss) }, modifier = Modifier.fillMaxWidth()) {
            SeasonButtonLabel(season, seasonEpisodeCount)
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
