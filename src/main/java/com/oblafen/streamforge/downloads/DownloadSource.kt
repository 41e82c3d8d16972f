package com.oblafen.streamforge.downloads

/** A download URL plus any request headers it needs. */
data class DownloadSource(
    val url: String,
    val requestHeaders: Map<String, String> = emptyMap(),
)
