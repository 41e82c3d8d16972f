/*
 * Shared singleton () -> Unit callback whose invocation does nothing.
 */
package com.oblafen.streamforge.ui

internal object NoOpAction : () -> Unit {
    override operator fun invoke() {
    }
}
