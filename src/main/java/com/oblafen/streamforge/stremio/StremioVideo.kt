package com.oblafen.streamforge.stremio

/**
 * One video entry; season, episode and the text fields may be absent.
 */
data class StremioVideo(
    val id: String,
    val title: String,
    val season: Int?,
    val episode: Int?,
    val released: String?,
    val thumbnail: String?,
    val overview: String?,
)
