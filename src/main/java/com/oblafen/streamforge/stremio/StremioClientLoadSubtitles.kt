package com.oblafen.streamforge.stremio

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// load subtitles from all subtitle addons and apply them to the selected item.
suspend fun StremioClient.loadSubtitles(
    subtitleAddons: List<StremioAddon>,
    type: String,
    id: String
) {
    val groups = coroutineScope {
        // addons run in parallel; failures are already empty lists, so awaitAll does not throw.
        subtitleAddons.map { addon -> async { subtitlesWithTimeout(addon, type, id) } }.awaitAll()
    }
    // a url from several addons keeps its first entry.
    val subtitles = groups.flatten().distinctBy { it.url }
    // only apply if the selection still matches the requested id
    val current = _state.value
    if (current.selectedDetails != null) {
        // a selected video's id takes precedence over the details item id.
        val currentId = current.selectedVideo?.id ?: current.selectedDetails.item.id
        if (currentId == id) _state.value = current.copy(subtitles = subtitles)
    }
}
