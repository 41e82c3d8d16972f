/*
 * Creates and starts a local stream proxy, returning the proxy with either startProxy's result or
 * the failure message.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.playback.LocalStreamProxy

internal suspend fun startStreamProxy(
    url: String,
    requestHeaders: Map<String, String>,
): Triple<LocalStreamProxy, String?, String?> {
    val localProxy = LocalStreamProxy(url, requestHeaders)
    val result = runCatching { localProxy.startProxy() }
    return Triple(localProxy, result.getOrNull(), result.exceptionOrNull()?.message)
}
