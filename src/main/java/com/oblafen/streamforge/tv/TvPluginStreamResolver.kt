/*
 * Checks a plugin's stream URL and builds the request headers for it, returning any failure as a
 * Result.
 */
package com.oblafen.streamforge.tv

import com.oblafen.streamforge.stremio.StremioStream

suspend fun resolveTvPluginStream(stream: StremioStream): Result<TvResolvedPluginStream> {
    // pluginDirectUrl is preferred over playableInput; if both are null, the scheme check below
    // fails.
    return resolveTvPluginStream((stream.pluginDirectUrl ?: stream.playableInput)?.trim() ?: "", stream.pluginRequestHeaders)
}

suspend fun resolveTvPluginStream(sourceUrl: String, requestHeaders: Map<String, String>): Result<TvResolvedPluginStream> {
    return runCatching {
        val url = sourceUrl.trim()
        require(url.startsWith("http://", true) || url.startsWith("https://", true)) {
            "Plugin did not return an HTTP stream URL"
        }
        // LinkedHashMap keeps the caller's header order, and the defaults are appended after it.
        val headers = LinkedHashMap<String, String>()
        headers.putAll(requestHeaders)
        // Default headers are added only when the caller set none of that name (compared case-insensitively).
        if (headers.keys.none { it.equals("User-Agent", true) }) {
            headers["User-Agent"] = "Mozilla/5.0 (Linux; Android TV) Cinemize/1.0"
        }
        if (headers.keys.none { it.equals("Accept", true) }) {
            headers["Accept"] = "*/*"
        }
        TvResolvedPluginStream(url, headers.toMap())
    }
}
