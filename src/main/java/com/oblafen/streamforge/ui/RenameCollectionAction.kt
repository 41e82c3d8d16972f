/*
 * A click handler that marks a collection as the one being renamed by storing it in the renaming
 * state.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.library.TitleCollection

internal class RenameCollectionAction(
    private val collection: TitleCollection,
    private val renaming: MutableState<TitleCollection?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = collection
    }
}
