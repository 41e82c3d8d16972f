/*
 * Fetches an item's full metadata, yielding null whenever the fetch throws.
 */
package com.oblafen.streamforge.stremio

suspend fun StremioClient.resolveMetaDetailsOrNull(addon: StremioAddon, item: StremioMetaItem): StremioMetaDetails? = runCatching { fetchMeta(addon, item) }.getOrNull()
