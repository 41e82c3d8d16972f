/*
 * Snapshot of diagnostic problems with their count, update time and which cursor-fix, webhook and
 * agent settings are present.
 */
package com.oblafen.streamforge.monitor

data class DiagnosticProblemsSnapshot(
    val updatedAt: String?,
    val count: Int,
    val cursorFixConfigured: Boolean,
    val webhookUrlConfigured: Boolean = false,
    val webhookTokenConfigured: Boolean = false,
    val problems: List<DiagnosticProblem>,
    val agentUrl: String? = null,
)
