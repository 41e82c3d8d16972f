/*
 * fetches a catalog page from the offset stored under its combined key; failures give an empty
 * list.
 */
package com.oblafen.streamforge.stremio

suspend fun StremioClient.loadMoreCatalogPage(
    source: Pair<StremioAddon, StremioCatalog>
): Triple<String, Int, List<StremioMetaItem>> {
    val key = combinedCatalogKey(source)
    // an unseen key starts at 0.
    val offset = combinedCatalogOffsets[key] ?: 0
    val result = runCatching { fetchCatalog(source.first, source.second, offset, null) }.getOrElse {
        emptyList()
    }
    return Triple(key, offset, result)
}
