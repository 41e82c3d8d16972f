package com.oblafen.streamforge.monitor

/**
 * Plain Int counts compared by value; this class makes no range or cross-field checks, so negative
 * counts are accepted.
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
    val ratings: Int,
    val passkeys: Int,
    val accountsWithPasskeys: Int,
    val videosWatched: Int,
    val moviesWatched: Int,
    val seriesWatched: Int,
    val videosWatched7d: Int,
    val videosWatched30d: Int,
    val currentlyWatching: Int
)
