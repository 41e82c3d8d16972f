/*
 * Holds one recently created account parsed from the dashboard response.
 */
package com.oblafen.streamforge.monitor

data class UserDashboardAccount(
    val id: String,
    val email: String,
    val displayName: String,
    val createdAt: String,
)
