/*
 * Holds one saved title with its save time, watch progress and optional episode, and turns it back
 * into an add-on meta item that leaves the progress fields out.
 */
package com.oblafen.streamforge.library

import com.oblafen.streamforge.stremio.StremioMetaItem

/**
 * savedAt takes the creation time unless given; position and duration start at 0 and watchedAt at
 * null.
 */
data class SavedTitle(
    val id: String,
    val type: String,
    val name: String,
    val poster: String?,
    val background: String?,
    val year: String?,
    val description: String?,
    val savedAt: Long = System.currentTimeMillis(),
    val watchedAt: Long? = null,
    val playbackPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val videoId: String? = null,
    val videoTitle: String? = null,
    val season: Int? = null,
    val episode: Int? = null
) {
    /** The title as the add-on client opens it. */
    fun toMetaItem(): StremioMetaItem = StremioMetaItem(id = id, type = type, name = name, poster = poster, background = background, description = description, year = year)
}
