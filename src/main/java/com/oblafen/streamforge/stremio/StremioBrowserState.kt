/*
 * Holds one immutable snapshot of Stremio browsing: add-ons, the open catalog, home rows, search,
 * browse-all, the chosen title with its streams and subtitles, and load status.
 */
package com.oblafen.streamforge.stremio

/**
 * Every field has a default, so the no-argument instance is the empty start; copy changes the
 * named fields and keeps the rest.
 */
data class StremioBrowserState(
    val addons: List<StremioAddon> = emptyList(),
    val activeAddon: StremioAddon? = null,
    val activeCatalog: StremioCatalog? = null,
    val combinedCatalogType: String? = null,
    val catalogItems: List<StremioMetaItem> = emptyList(),
    val catalogHasMore: Boolean = false,
    val homeMovies: List<StremioMetaItem> = emptyList(),
    val homeSeries: List<StremioMetaItem> = emptyList(),
    val searchResults: List<StremioMetaItem> = emptyList(),
    val searchQuery: String = "",
    val browseAllType: String? = null,
    val browseAllItems: List<StremioMetaItem> = emptyList(),
    val browseAllHasMore: Boolean = false,
    val selectedDetails: StremioMetaDetails? = null,
    val selectedVideo: StremioVideo? = null,
    val streams: List<StremioStream> = emptyList(),
    val subtitles: List<StremioSubtitle> = emptyList(),
    val status: String = "Add a Stremio add-on to begin",
    val isLoading: Boolean = false,
    val error: String? = null,
)
