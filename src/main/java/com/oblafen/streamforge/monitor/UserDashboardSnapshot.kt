package com.oblafen.streamforge.monitor

/**
 * updatedAt is a nullable String that is never parsed here, so null and any text format are
 * accepted.
 */
data class UserDashboardSnapshot(
    val updatedAt: String?,
    val metrics: UserDashboardMetrics,
    val recentAccounts: List<UserDashboardAccount>
)
