/*
 * Renders one row of a lazy list of diagnostic problems. The problem at the given index becomes a
 * ProblemCard, which is marked selected when its id is in the shared selected-id set.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DiagnosticItemContent(
    private val items: List<DiagnosticProblem>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val problem = items[index]
        ProblemCard(
            problem = problem,
            selected = problem.id in selected.value,
            onToggle = remember(problem) { DiagnosticProblemSelectionToggle(problem, selected) },
        )
    }
}
