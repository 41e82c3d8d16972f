/*
 * Zero-argument callback forwarding its captured loading flag, app, selection, ignored ids, scope
 * and status message to fixSelectedProblems each time it runs.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.StreamForgeApp
import kotlinx.coroutines.CoroutineScope

internal class DiagnosticProblemsScreenLambda7(private val loading: MutableState<Boolean>, private val app: StreamForgeApp, private val selected: MutableState<Set<String>>, private val ignoredIds: MutableState<Set<String>>, private val scope: CoroutineScope, private val statusMessage: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // The same-typed selected and ignoredIds must stay in the callee's order.
        fixSelectedProblems(loading, app, selected, ignoredIds, scope, statusMessage)
    }
}
