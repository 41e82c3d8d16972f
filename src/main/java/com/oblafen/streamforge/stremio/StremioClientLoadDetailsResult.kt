/*
 * fetches an item's meta details from one addon, returning null on any exception.
 */
package com.oblafen.streamforge.stremio

suspend fun StremioClient.loadDetailsResult(addon: StremioAddon, item: StremioMetaItem): StremioMetaDetails? =
    try {
        fetchMeta(addon, item)
    } catch (exception: Exception) {
        null
    }
