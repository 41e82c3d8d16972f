/*
 * Draws one collection entry of a lazy list as a card: invoked with a list scope and an index, it
 * fetches that item and passes it, with the shared library and dialog state, to
 * collectionRowContent inside a Card colored CollectionPanel.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.TitleCollection

internal class CollectionCardItem(
    private val items: List<Any>,
    private val onOpenCollection: (String) -> Unit,
    private val library: LibraryManager,
    private val state: LibraryState,
    private val shareCollaborate: MutableState<Boolean>,
    private val sharing: MutableState<TitleCollection?>,
    private val renaming: MutableState<TitleCollection?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The unchecked cast throws ClassCastException unless the item at this index is a
        // TitleCollection.
        val collection: TitleCollection = items[index] as TitleCollection
        Card(
            colors = CardDefaults.cardColors(
                containerColor = CollectionPanel,
            ),
        ) { collectionRowContent(collection, onOpenCollection, index, library, state, shareCollaborate, sharing, renaming) }
    }
}
