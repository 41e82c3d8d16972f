package com.oblafen.streamforge.stremio

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

suspend fun sendLoadedStreams(
    responses: Channel<List<StremioStream>>,
    client: StremioClient,
    addon: StremioAddon,
    type: String,
    id: String
) {
    // A timeout or a failure still sends an empty list, so the receiver gets one reply per addon.
    val streams = runCatching {
        // After 35 seconds the fetch is abandoned and yields null, mapped to empty.
        withTimeoutOrNull(35_000L) {
            client.loadStreamsBody(addon, type, id)
        } ?: emptyList()
    }.getOrDefault(emptyList())
    // Sending suspends while the channel cannot accept another list.
    responses.send(streams)
}
