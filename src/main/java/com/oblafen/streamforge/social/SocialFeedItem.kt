/*
 * One feed entry tying a profile to a media item, with optional poster, year, rating, progress and
 * body text.
 */
package com.oblafen.streamforge.social

data class SocialFeedItem(
    val profileId: String,
    val name: String,
    val handle: String,
    val category: String,
    val mediaType: String,
    val mediaId: String,
    val mediaTitle: String,
    val poster: String? = null,
    val year: String? = null,
    val rating: Int? = null,
    val progressPercent: Int? = null,
    val body: String? = null,
    val updatedAt: String = "",
)
