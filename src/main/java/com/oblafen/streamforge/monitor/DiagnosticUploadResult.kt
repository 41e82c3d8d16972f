/*
 * Outcome of a successful diagnostic upload: id, problem count and problems.
 */
package com.oblafen.streamforge.monitor

data class DiagnosticUploadResult(
    val uploadId: String,
    val problemCount: Int,
    val problems: List<DiagnosticProblem>,
)
