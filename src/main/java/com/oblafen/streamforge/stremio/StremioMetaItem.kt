package com.oblafen.streamforge.stremio

/**
 * Only id, type and name are required; every other field may be absent.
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
)
