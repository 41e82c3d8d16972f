/*
 * Pairs a stream URL with a map of request header names to values.
 */
package com.oblafen.streamforge.tv

data class TvResolvedPluginStream(
    val url: String,
    val requestHeaders: Map<String, String>,
)
