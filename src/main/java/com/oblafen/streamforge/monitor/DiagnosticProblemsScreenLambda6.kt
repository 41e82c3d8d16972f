/*
 * Zero-argument callback that hands its captured selection, snapshot, ignored ids, app, scope and
 * loading flag to resolveSelectedProblems on every call.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.StreamForgeApp
import kotlinx.coroutines.CoroutineScope

internal class DiagnosticProblemsScreenLambda6(private val selected: MutableState<Set<String>>, private val snapshot: MutableState<DiagnosticProblemsSnapshot?>, private val ignoredIds: MutableState<Set<String>>, private val app: StreamForgeApp, private val scope: CoroutineScope, private val loading: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // selected and ignoredIds are both MutableState<Set<String>>, so a swapped order would
        // compile without error.
        resolveSelectedProblems(selected, snapshot, ignoredIds, app, scope, loading)
    }
}
