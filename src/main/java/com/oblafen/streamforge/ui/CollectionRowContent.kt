/*
 * Draws one row of a collection list: up and down reorder arrows, a glyph, a clickable name and
 * subtitle, and buttons that depend on the collection's permissions. Each click handler is an
 * action object built inside remember and keyed on the values it captures, so it is rebuilt only
 * when those values change. The reorder actions get the library manager and the row's index. The
 * share and rename actions get the caller's MutableState holders. Arrow enablement compares the
 * index with state.collections, so the index must follow that list's order.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.library.CollectionAccess
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.TitleCollection

@Composable
internal fun ColumnScope.collectionRowContent(
    collection: TitleCollection,
    onOpenCollection: (String) -> Unit,
    collectionIndex: Int,
    library: LibraryManager,
    state: LibraryState,
    shareCollaborate: MutableState<Boolean>,
    sharing: MutableState<TitleCollection?>,
    renaming: MutableState<TitleCollection?>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reorder controls
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The index is a key, so a row that moves gets a new action holding its new position
            // instead of a stale one.
            val moveUpAction =
                remember(
                    library,
                    collection,
                    collectionIndex
                ) { MoveCollectionUpAction(library, collection, collectionIndex) }
            // The first row (index 0) has nothing above it, so its up arrow is disabled.
            IconButton(onClick = moveUpAction, enabled = collectionIndex > 0) {
                Icon(Icons.Default.KeyboardArrowUp, "Move up")
            }
            val moveDownAction =
                remember(
                    library,
                    collection,
                    collectionIndex
                ) { MoveCollectionDownAction(library, collection, collectionIndex) }
            // lastIndex is size minus one: with three collections, the row at index 2 gets a
            // disabled down arrow.
            IconButton(
                onClick = moveDownAction,
                enabled = collectionIndex < state.collections.lastIndex
            ) {
                Icon(Icons.Default.KeyboardArrowDown, "Move down")
            }
        }
        CollectionGlyph(
            collection,
            Modifier
                .padding(end = 8.dp)
                .size(28.dp)
        )
        // onOpenCollection is a key, so a new callback from the caller replaces the captured one.
        val openAction = remember(onOpenCollection, collection) {
            OpenCollectionAction(onOpenCollection, collection)
        }
        // weight(1f) gives the text the leftover width and pushes the trailing icons to the end.
        // Because clickable comes before padding, the padding is inside the tappable area.
        Column(
            Modifier
                .weight(1f)
                .clickable(onClick = openAction)
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(collection.name, fontWeight = FontWeight.Bold)
            Text(
                collectionSubtitle(library, collection),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // For viewer access this is a plain indicator, not a button.
        if (collection.access == CollectionAccess.VIEWER) {
            Icon(Icons.Default.Lock, "View only", tint = Color.White.copy(alpha = 0.7f))
        }
        // Both share buttons appear only for editable collections that are not incoming shares.
        // They get the same two state holders and differ only in their action type.
        if (collection.canEdit && !collection.isIncomingShare) {
            // Only collection is a key, so the first shareCollaborate and sharing holders captured
            // are kept while the collection stays the same.
            val shareClickAction =
                remember(collection) { ShareAsCollaborateAction(collection, shareCollaborate, sharing) }
            IconButton(onClick = shareClickAction) { Icon(Icons.Default.Share, "Share") }
            val unshareAction =
                remember(collection) { ShareAsViewOnlyAction(collection, shareCollaborate, sharing) }
            IconButton(onClick = unshareAction) {
                Icon(
                    Icons.Default.Lock,
                    "Make private"
                )
            }
        }
        // Rename has no incoming-share check, so an editable incoming share can still be renamed.
        if (collection.canEdit) {
            val renameAction = remember(collection) { RenameCollectionAction(collection, renaming) }
            IconButton(onClick = renameAction) { Icon(Icons.Default.Edit, "Rename") }
        }
    }
}
