/*
 * Holds one reviews call's result: reviews, the caller's own, or an error.
 */
package com.oblafen.streamforge.community

data class CommunityReviewsPage(
    val reviews: List<CommunityReview> = emptyList(),
    val myReview: CommunityReview? = null,
    val error: String? = null
)
