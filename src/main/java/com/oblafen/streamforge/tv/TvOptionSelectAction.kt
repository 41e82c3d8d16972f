/*
 * Selection callback that first reports its id to onSelect and then calls onDismiss.
 */
package com.oblafen.streamforge.tv

private class TvOptionSelectAction(
    private val onSelect: (String) -> Unit,
    private val id: String,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(id)
        onDismiss()
    }
}
