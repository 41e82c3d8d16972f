/*
 * A friend request holding its own id, a profile's id, name and handle, and its creation time.
 */
package com.oblafen.streamforge.social

data class SocialFriendRequest(
    val id: String,
    val profileId: String,
    val name: String,
    val handle: String,
    val createdAt: String,
)
