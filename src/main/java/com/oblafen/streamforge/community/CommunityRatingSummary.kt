package com.oblafen.streamforge.community

/**
 * The community average and vote count for one title, with the profile's own rating (1..10) when
 * it has one. Failed requests carry only an error and otherwise keep the empty defaults.
 */
data class CommunityRatingSummary(
    val average: Double? = null,
    val count: Int = 0,
    val userRating: Int? = null,
    val error: String? = null,
)
