/*
 * Captures a catalog list, three SavedTitle lists, the library manager, the library state and an
 * open callback, and when invoked with a LazyListScope forwards them and the scope to
 * streamForgeTvScreenLambda8.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyListScope
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioMetaItem

class StreamForgeTvScreenLambda65(val items: List<StremioCatalog>,
    val favorites: List<SavedTitle>,
    val history: List<SavedTitle>,
    val continueWatching: List<SavedTitle>,
    val libraryManager: LibraryManager?,
    val libraryState: LibraryState?,
    val onOpen: (StremioMetaItem) -> Unit?) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // favorites, history and continueWatching share one type, so only their order here keeps
        // each list in its intended slot.
        streamForgeTvScreenLambda8(items, favorites, history, continueWatching, libraryManager, libraryState, onOpen, p1)
    }


}
