/*
 * Groups profile, privacy, counts, feed, friend requests, follows, friends and an optional error
 * message into one immutable value.
 */
package com.oblafen.streamforge.social

/**
 * Every field has a default, so SocialDashboard() gives an empty dashboard with a null profile.
 */
data class SocialDashboard(
    val profile: SocialProfileSummary? = null,
    val privacy: SocialPrivacy = SocialPrivacy(),
    val counts: SocialCounts = SocialCounts(),
    val feed: List<SocialFeedItem> = emptyList(),
    val requests: List<SocialFriendRequest> = emptyList(),
    val following: List<SocialProfileSummary> = emptyList(),
    val friends: List<SocialProfileSummary> = emptyList(),
    val error: String? = null,
)
