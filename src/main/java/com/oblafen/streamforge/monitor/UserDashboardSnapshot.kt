package com.oblafen.streamforge.monitor

/**
 * generatedAt is a nullable String that is never parsed here, so null and any text format are
 * accepted.
 */
data class UserDashboardSnapshot(
    val generatedAt: String?,
    val metrics: UserDashboardMetrics,
    val recentAccounts: List<UserDashboardAccount>
)
