/*
 * A no-argument click handler that moves a collection one slot later in the library order.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.TitleCollection

internal class MoveCollectionDownAction(
    private val library: LibraryManager,
    private val collection: TitleCollection,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // The target is index + 1, so index 3 becomes 4; index is the position the caller gave at
        // construction.
        library.moveCollection(collection.id, index + 1)
    }
}
