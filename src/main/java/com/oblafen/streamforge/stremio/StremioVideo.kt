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
) {
    /** "S1E2 · Title", or the title alone when the episode has no numbers. */
    val displayTitle: String
        get() = listOfNotNull(season?.let { "S$it" }.orEmpty() + episode?.let { "E$it" }.orEmpty(), title.takeIf { it.isNotBlank() })
            .filter { it.isNotBlank() }.joinToString(" · ")
}
