/*
 * Marks the given ids resolved through the client, then removes them from local state and reports
 * the local count; it matches the dismiss action except for the third argument.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.runtime.MutableState

internal class DiagnosticProblemsResolveAction(private val ids: Set<String>, private val snapshot: MutableState<DiagnosticProblemsSnapshot?>, private val selected: MutableState<Set<String>>, private val statusMessage: MutableState<String?>) : suspend (String) -> Unit {

    override suspend fun invoke(token: String) {
        // Leaves the third argument at the client's default.
        DiagnosticProblemsClient.resolve(token, ids.toList())
        removeHandledLocally(snapshot, selected, ids)
        statusMessage.value = "Marked ${ids.size} resolved"
    }

}
