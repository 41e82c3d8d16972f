/*
 * Admin entitlement outcome: an optional error, account identity fields and a Pro flag.
 */
package com.oblafen.streamforge.pro

data class AdminEntitlementResult(
    val error: String? = null,
    val email: String? = null,
    val displayName: String? = null,
    val handle: String? = null,
    val proEnabled: Boolean = false
)
