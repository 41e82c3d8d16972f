/*
 * Holds one playable stream an add-on offers, with ranking data such as resolution rank, seeders
 * and size, and its debrid cache status.
 */
package com.oblafen.streamforge.stremio

data class StremioStream(
    val addonName: String,
    val title: String,
    val description: String?,
    val playableInput: String?,
    val isMagnet: Boolean,
    val isDirect: Boolean,
    val infoHash: String? = null,
    val resolutionRank: Int = 0,
    val seeders: Int = 0,
    val sizeBytes: Long = 0L,
    val cacheStatus: DebridCacheStatus = DebridCacheStatus.UNKNOWN,
    val pluginDirectUrl: String? = null,
    val pluginRequestHeaders: Map<String, String> = emptyMap()
) {
    /**
     * UNKNOWN counts as not cached.
     */
    val likelyCached: Boolean
        get() = cacheStatus == DebridCacheStatus.CACHED
}
