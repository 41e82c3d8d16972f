/*
 * Fetches streams unguarded; resolveStreamsWithTimeout adds the timeout and empty-list fallback.
 */
package com.oblafen.streamforge.stremio

suspend fun StremioClient.resolveStreamsBody(addon: StremioAddon, type: String, id: String): List<StremioStream> = fetchStreams(addon, type, id)
