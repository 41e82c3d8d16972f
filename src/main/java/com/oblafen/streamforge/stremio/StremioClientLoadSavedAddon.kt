/*
 * fetches a manifest by url, marked paused if pausedUrls holds it; any failure returns null.
 */
package com.oblafen.streamforge.stremio

suspend fun StremioClient.loadSavedAddon(url: String, pausedUrls: Set<String>): StremioAddon? =
    try {
        fetchManifest(url).copy(paused = pausedUrls.contains(url))
    } catch (exception: Exception) {
        null
    }
