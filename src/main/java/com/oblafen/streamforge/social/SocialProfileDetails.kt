/*
 * Groups one profile's summary, privacy settings and feed item lists; reviews default to an empty
 * list.
 */
package com.oblafen.streamforge.social

data class SocialProfileDetails(
    val profile: SocialProfileSummary,
    val privacy: SocialPrivacy,
    val items: List<SocialFeedItem>,
    val ratings: List<SocialFeedItem>,
    val reviews: List<SocialFeedItem> = emptyList()
)
