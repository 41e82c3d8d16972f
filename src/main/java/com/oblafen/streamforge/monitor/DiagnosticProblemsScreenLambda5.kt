/*
 * Zero-argument callback that forwards its captured states, scope and app to
 * dismissSelectedProblems on each call, holding no state of its own.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.StreamForgeApp
import kotlinx.coroutines.CoroutineScope

internal class DiagnosticProblemsScreenLambda5(private val ignoredIds: MutableState<Set<String>>, private val selected: MutableState<Set<String>>, private val statusMessage: MutableState<String?>, private val app: StreamForgeApp, private val scope: CoroutineScope, private val loading: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // selected and ignoredIds share a type, so swapping them here would still compile.
        dismissSelectedProblems(ignoredIds, selected, statusMessage, app, scope, loading)
    }
}
