/*
 * Emits one filter chip per editable collection straight into the caller's layout. A chip shows as
 * selected when the parent title's key is already in that collection, and clicking it toggles the
 * title's membership.
 */
package com.oblafen.streamforge.ui

import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem

/**
 * Toggleable collection chips for adding the parent title to editable
 * collections. Renders nothing when there are no editable collections.
 */
@Composable
internal fun EpisodeRowCollectionChips(
    libraryState: LibraryState,
    parent: StremioMetaItem,
    library: LibraryManager,
) {
    libraryState.collections.filter { it.canEdit }.forEach { collection ->
        val key = "${parent.type}:${parent.id}"
        val selected = key in collection.itemKeys
        // The click lambda is kept across recompositions and rebuilt only when the library,
        // collection or parent changes.
        val onClick = remember(library, collection, parent) {
            { library.toggleInCollection(collection.id, parent.toSavedTitle()) }
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { EpisodeRowChipLabel(collection) },
            leadingIcon = {
                EpisodeRowChipIcon(collection)
            },
        )
    }
}
