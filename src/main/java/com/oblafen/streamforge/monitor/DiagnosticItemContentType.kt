/*
 * Turns a per-problem content-type function into a lookup by list index.
 */
package com.oblafen.streamforge.monitor

class DiagnosticItemContentType(
    private val contentType: (DiagnosticProblem) -> Any?,
    private val items: List<DiagnosticProblem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
