package com.oblafen.streamforge.tv

import com.oblafen.streamforge.playback.LocalStreamProxy

// Starts a local proxy for the stream; yields the proxy, the start result and the failure message, if any.
internal fun startLocalStreamProxy(sourceUrl: String, requestHeaders: Map<String, String>): Triple<LocalStreamProxy, String?, String?> {
    val proxy = LocalStreamProxy(sourceUrl, requestHeaders)
    // A failed start is not thrown, and the proxy is still returned so the caller can stop it.
    val started = runCatching { proxy.startProxy() }
    return Triple(proxy, started.getOrNull(), started.exceptionOrNull()?.message)
}
