/*
 * Searches the addon's first catalog of the given type for q; a missing catalog or failure yields
 * empty.
 */
package com.oblafen.streamforge.stremio

suspend fun StremioClient.searchCatalogPage(addon: StremioAddon, type: String, q: String): List<StremioMetaItem> {
    val catalog = addon.catalogs.firstOrNull { it.type == type } ?: return emptyList()
    return runCatching { fetchCatalog(addon, catalog, 0, q) }.getOrDefault(emptyList())
}
