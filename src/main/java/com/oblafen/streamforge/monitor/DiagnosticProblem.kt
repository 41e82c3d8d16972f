package com.oblafen.streamforge.monitor

import org.json.JSONArray

/**
 * One uploaded diagnostic problem. createdAt and fixRequestedAt are ISO instants as the server sent
 * them; blank optional fields are null.
 */
data class DiagnosticProblem(
    val id: String,
    val status: String,
    val title: String,
    val createdAt: String,
    val severity: String,
    val category: String,
    val versionName: String?,
    val source: String?,
    val fixRequestedAt: String?,
    val cursorRunUrl: String?,
    val summary: String,
    val evidence: String,
    val fixCommand: String,
)

// Entries that are not objects are skipped; a null array gives an empty list.
internal fun parseProblems(array: JSONArray?): List<DiagnosticProblem> {
    if (array == null) return emptyList()
    val problems = mutableListOf<DiagnosticProblem>()
    for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: continue
        problems += DiagnosticProblem(
            id = item.optString("id"),
            status = item.optString("status", "open"),
            title = item.optString("title", "Diagnostic problem"),
            createdAt = item.optString("createdAt"),
            severity = item.optString("severity", "unknown"),
            category = item.optString("category", "unknown"),
            versionName = item.optString("versionName").ifBlank { null },
            source = item.optString("source").ifBlank { null },
            fixRequestedAt = item.optString("fixRequestedAt").ifBlank { null },
            cursorRunUrl = item.optString("cursorRunUrl").ifBlank { null },
            summary = item.optString("summary"),
            evidence = item.optString("evidence"),
            fixCommand = item.optString("fixCommand"),
        )
    }
    return problems
}
