/*
 * Turns a per-problem key function into a key lookup by list index.
 */
package com.oblafen.streamforge.monitor

class DiagnosticItemKey(
    private val key: (DiagnosticProblem) -> Any,
    private val items: List<DiagnosticProblem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
