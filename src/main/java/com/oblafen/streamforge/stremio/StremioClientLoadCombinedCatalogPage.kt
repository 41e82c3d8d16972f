/*
 * fetches a catalog's first page, offset 0, paired with its source; failures give an empty list.
 */
package com.oblafen.streamforge.stremio

suspend fun StremioClient.loadCombinedCatalogPage(
    source: Pair<StremioAddon, StremioCatalog>
): Pair<Pair<StremioAddon, StremioCatalog>, List<StremioMetaItem>> =
    source to runCatching { fetchCatalog(source.first, source.second, 0, null) }.getOrElse {
        emptyList()
    }
