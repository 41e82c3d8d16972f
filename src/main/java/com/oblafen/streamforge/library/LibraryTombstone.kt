/*
 * Records one removal, and its key joins category, type, id and videoId (empty when null) with
 * colons.
 */
package com.oblafen.streamforge.library

data class LibraryTombstone(
    val category: String,
    val mediaType: String,
    val mediaId: String,
    val videoId: String? = null,
    val removedAt: Long,
) {
    val key: String
        get() = listOf(category, mediaType, mediaId, videoId.orEmpty()).joinToString(":")
}
