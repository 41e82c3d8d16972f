/*
 * fetches one addon's subtitles; exceptions propagate, and subtitlesWithTimeout catches them.
 */
package com.oblafen.streamforge.stremio

suspend fun StremioClient.subtitlesFor(addon: StremioAddon, type: String, id: String): List<StremioSubtitle> {
    return fetchSubtitles(addon, type, id)
}
