/*
 * A content-type function that gives every diagnostic problem the same null type.
 */
package com.oblafen.streamforge.monitor

object DiagnosticItemNullType : (DiagnosticProblem) -> Any? {
    override fun invoke(item: DiagnosticProblem): Any? = null
}
