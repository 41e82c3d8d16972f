/*
 * Pairs one title's metadata with its videos, empty by default.
 */
package com.oblafen.streamforge.stremio

data class StremioMetaDetails(
    val item: StremioMetaItem,
    val videos: List<StremioVideo> = emptyList()
)
