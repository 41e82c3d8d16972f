/*
 * Holds one title's metadata as a Stremio add-on describes it; only id, type and name are
 * required, and the rest are nullable or empty lists.
 */
package com.oblafen.streamforge.stremio

import com.oblafen.streamforge.discover.DiscoverFeed
import com.oblafen.streamforge.library.SavedTitle

/**
 * Converting to a saved title keeps only id, type, name, poster, background, year and description.
 */
data class StremioMetaItem(
    val id: String,
    val type: String,
    val name: String,
    val poster: String? = null,
    val background: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val year: String? = null,
    val imdbRating: String? = null,
    val trailerUrl: String? = null,
    val genres: List<String> = emptyList(),
    val cast: List<String> = emptyList()
) {
    /** The title as the library keeps it. */
    fun toSavedTitle(): SavedTitle = SavedTitle(id = id, type = type, name = name, poster = poster, background = background, year = year, description = description)

    /** "type:id", the key the screens use for a title. */
    fun mediaKey(): String = DiscoverFeed.mediaKey(this)
}
