/*
 * Fetches streams via resolveStreamsBody, returning an empty list if it throws or exceeds 28
 * seconds.
 */
package com.oblafen.streamforge.stremio

import kotlinx.coroutines.withTimeoutOrNull

suspend fun StremioClient.resolveStreamsWithTimeout(addon: StremioAddon, type: String, id: String): List<StremioStream> = runCatching {
    withTimeoutOrNull(28_000L) {
        resolveStreamsBody(addon, type, id)
    } ?: emptyList()
}.getOrDefault(emptyList())
