/*
 * Binds a library, a collection and a saved title into an action that takes no argument and asks
 * the library to toggle that title in the collection, found by its id.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.library.TitleCollection

internal class ToggleTitleInCollectionAction(
    private val library: LibraryManager,
    private val collection: TitleCollection,
    private val saved: SavedTitle,
) : () -> Unit {
    override fun invoke() {
        library.toggleInCollection(collection.id, saved)
    }
}
