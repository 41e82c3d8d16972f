/*
 * A click handler that opens a collection by passing its id to the onOpenCollection callback.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.library.TitleCollection

internal class OpenCollectionAction(
    private val onOpenCollection: (String) -> Unit,
    private val collection: TitleCollection,
) : () -> Unit {
    override fun invoke() {
        onOpenCollection(collection.id)
    }
}
