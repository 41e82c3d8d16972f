/*
 * Adds or removes one problem's id in the shared selection when a checkbox changes, assigning a
 * new set each time.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.runtime.MutableState

internal class DiagnosticProblemSelectionToggle(private val problem: DiagnosticProblem, private val selected: MutableState<Set<String>>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected.value = if (checked) selected.value + problem.id else selected.value - problem.id
    }
}
