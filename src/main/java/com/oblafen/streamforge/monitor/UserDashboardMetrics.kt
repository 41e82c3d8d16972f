/*
 * Holds a fixed set of integer counts for a user dashboard and is nested as the metrics of a
 * snapshot, with no checks on range or sign.
 */
package com.oblafen.streamforge.monitor

/**
 * As a data class, two instances are equal only when all eighteen counts match.
 */
data class UserDashboardMetrics(
    val accounts: Int,
    val profiles: Int,
    val signups7d: Int,
    val signups30d: Int,
    val activeSessions: Int,
    val activeAccounts7d: Int,
    val friendships: Int,
    val follows: Int,
    val pendingFriendRequests: Int,
    val titleRatings: Int,
    val passkeys: Int,
    val accountsWithPasskeys: Int,
    val signedTitleVisits: Int,
    val movieVisits: Int,
    val seriesVisits: Int,
    val signedVisits7d: Int,
    val signedVisits30d: Int,
    val currentSignedWatchers: Int
)
