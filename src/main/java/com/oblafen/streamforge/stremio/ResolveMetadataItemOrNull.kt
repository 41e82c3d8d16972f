/*
 * Like resolveMetaDetailsOrNull, but keeps only the details' item, or null on failure.
 */
package com.oblafen.streamforge.stremio

suspend fun StremioClient.resolveMetadataItemOrNull(addon: StremioAddon, item: StremioMetaItem): StremioMetaItem? = runCatching { fetchMeta(addon, item).item }.getOrNull()
