/*
 * Binds one saved title to the open callback as a no-argument handler.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.library.SavedTitle

internal class OpenSavedTitle(
    private val onOpen: (SavedTitle) -> Unit,
    private val saved: SavedTitle,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(saved)
    }
}
