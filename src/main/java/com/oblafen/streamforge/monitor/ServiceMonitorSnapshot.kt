/*
 * Holds the parsed report: overall status, optional update time, and the services in response
 * order.
 */
package com.oblafen.streamforge.monitor

data class ServiceMonitorSnapshot(
    val overallStatus: String,
    val updatedAt: String?,
    val services: List<ServiceMonitorItem>,
)
