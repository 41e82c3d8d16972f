package com.oblafen.streamforge.library

/**
 * savedAt defaults to construction time, so copies keep the original value unless set explicitly.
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
)
