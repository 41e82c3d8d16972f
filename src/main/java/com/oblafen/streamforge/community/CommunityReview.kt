/*
 * Holds one review of a media item as a value; rating and timestamps may be null, isMine defaults
 * false.
 */
package com.oblafen.streamforge.community

data class CommunityReview(
    val id: String,
    val mediaType: String,
    val mediaId: String,
    val mediaTitle: String,
    val authorName: String,
    val body: String,
    val rating: Int? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val isMine: Boolean = false
)
