/*
 * Describes one preview: its media id and type, title, YouTube video id, kind and trailer type,
 * plus optional season, episode, release date and channel.
 */
package com.oblafen.streamforge.trailers

internal data class PreviewVideo(
    val mediaId: String,
    val mediaType: String,
    val title: String,
    val youtubeVideoId: String,
    val kind: PreviewKind,
    val trailerType: String,
    val season: Int? = null,
    val episode: Int? = null,
    val releaseDate: String? = null,
    val channel: String? = null,
)
