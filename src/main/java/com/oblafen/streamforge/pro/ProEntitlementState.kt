/*
 * Pro entitlement snapshot with per-feature overrides keyed by feature id.
 */
package com.oblafen.streamforge.pro

data class ProEntitlementState(
    val proEnabled: Boolean = false,
    val features: Map<String, Boolean> = emptyMap(),
    val source: String = "local",
    val updatedAtMs: Long = 0L,
    val error: String? = null
) {
    /**
     * Always false when proEnabled is false; otherwise a feature id missing from the map falls
     * back to that feature's default.
     */
    fun has(feature: ProFeature): Boolean =
        proEnabled && (features[feature.id] ?: feature.defaultEnabledForPro)
}
