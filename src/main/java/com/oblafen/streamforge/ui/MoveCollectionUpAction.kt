/*
 * A no-argument click handler that moves a collection one slot earlier in the library order.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.TitleCollection

internal class MoveCollectionUpAction(
    private val library: LibraryManager,
    private val collection: TitleCollection,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // The target is index - 1, so index 3 becomes 2; the collection's id picks which entry
        // moves.
        library.moveCollection(collection.id, index - 1)
    }
}
