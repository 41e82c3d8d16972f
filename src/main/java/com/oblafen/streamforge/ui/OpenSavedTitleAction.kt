/*
 * Binds one saved title to the open callback, so it can serve as a click handler that takes no
 * argument.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.library.SavedTitle

internal class OpenSavedTitleAction(
    private val onOpen: (SavedTitle) -> Unit,
    private val saved: SavedTitle,
) : () -> Unit {
    override fun invoke() = onOpen(saved)
}
