/*
 * Suspend action that dismisses the given ids through the client, then drops them from local state
 * and reports how many were dismissed.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.runtime.MutableState

internal class DiagnosticProblemsDismissAction(private val ids: Set<String>, private val snapshot: MutableState<DiagnosticProblemsSnapshot?>, private val selected: MutableState<Set<String>>, private val statusMessage: MutableState<String?>) : suspend (String) -> Unit {

    override suspend fun invoke(token: String) {
        // If this call throws, the local removal and status message below are skipped.
        DiagnosticProblemsClient.resolve(token, ids.toList(), true)
        removeHandledLocally(snapshot, selected, ids)
        statusMessage.value = "Dismissed ${ids.size} problem(s)"
    }

}
