/*
 * Holds one service entry. Every field is a display string except percentage, which is null when
 * it is not reported.
 */
package com.oblafen.streamforge.monitor

data class ServiceMonitorItem(
    val id: String,
    val name: String,
    val status: String,
    val used: String,
    val included: String,
    val remaining: String,
    val percentage: Double?,
    val estimatedCost: String,
    val billingBehavior: String,
    val message: String,
    val source: String,
)
