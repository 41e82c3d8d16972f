package com.oblafen.streamforge.stremio

import kotlinx.coroutines.withTimeoutOrNull

/**
 * safe subtitle loading
 */
suspend fun StremioClient.subtitlesWithTimeout(
    addon: StremioAddon,
    type: String,
    id: String
): List<StremioSubtitle> {
    // subtitles are optional. a slow or failing subtitle addon yields an empty list.
    return runCatching {
        // capped at 8000 ms; a timeout gives null, which orEmpty turns into an empty list.
        withTimeoutOrNull(8000L) {
            subtitlesFor(addon, type, id)
        }.orEmpty()
    }.getOrElse {
        emptyList()
    }
}
