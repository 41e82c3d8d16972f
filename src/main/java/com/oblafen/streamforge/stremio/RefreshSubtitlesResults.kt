/*
 * Fetches subtitles for a stream, turning any exception into an empty list.
 */
package com.oblafen.streamforge.stremio

suspend fun StremioClient.refreshSubtitlesResults(addon: StremioAddon, type: String, id: String, stream: StremioStream): List<StremioSubtitle> = try {
    fetchSubtitles(addon, type, id, stream)
} catch (e: Exception) { emptyList() }
