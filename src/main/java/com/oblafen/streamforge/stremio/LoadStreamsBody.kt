/*
 * Fetches an addon's streams for a type and id; errors propagate to the caller.
 */
package com.oblafen.streamforge.stremio

suspend fun StremioClient.loadStreamsBody(addon: StremioAddon, type: String, id: String): List<StremioStream> = fetchStreams(addon, type, id)
