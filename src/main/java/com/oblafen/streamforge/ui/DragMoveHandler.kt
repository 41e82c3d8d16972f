/*
 * Handles each drag delta while the user reorders a collection grid. Each delta is added to shared
 * offset states, and the dragged item is found by its key. When the offset selects another index,
 * the item moves both in the on-screen list and in the library. The offset is then rebased so the
 * item keeps following the pointer from its new cell. It reads the key and offset states that
 * DragStartAction sets and DragEndAction clears.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.library.TitleCollection
import com.oblafen.streamforge.library.collectionGridReorderOffsetAfterMove
import com.oblafen.streamforge.library.collectionGridReorderTargetIndex

internal class DragMoveHandler(
    private val reorderItems: SnapshotStateList<SavedTitle>,
    private val colStride: Float,
    private val rowStride: Float,
    private val gridColumns: Int,
    private val library: LibraryManager,
    private val collection: TitleCollection,
    private val dragOffsetX: MutableFloatState,
    private val dragOffsetY: MutableFloatState,
    private val draggingKey: MutableState<String?>,
) : (Float, Float) -> Unit {
    override fun invoke(dx: Float, dy: Float) {
        // The offsets hold the total movement since the drag started, not the latest delta.
        dragOffsetX.floatValue = dragOffsetX.floatValue + dx
        dragOffsetY.floatValue = dragOffsetY.floatValue + dy
        val from = reorderItems.indexOfFirst { titleKey(it) == draggingKey.value }
        // If no item has the dragging key, the offsets still accumulate but nothing moves.
        if (from < 0) return
        // Once the drag crosses into another cell, move the item there and keep the offset relative to its new slot.
        val target = collectionGridReorderTargetIndex(
            from,
            dragOffsetX.floatValue,
            dragOffsetY.floatValue,
            colStride,
            rowStride,
            gridColumns,
            reorderItems.lastIndex,
        )
        if (target == from) return
        // removeAt followed by add at target leaves the item at index target. For example, moving
        // from 1 to 3 in [a,b,c,d] gives [a,c,d,b].
        reorderItems.add(target, reorderItems.removeAt(from))
        // The library gets the same from and target pair right after, so the stored order follows
        // the shown list.
        library.moveCollectionItem(collection.id, from, target)
        val (nx, ny) = collectionGridReorderOffsetAfterMove(
            dragOffsetX.floatValue,
            dragOffsetY.floatValue,
            from,
            target,
            colStride,
            rowStride,
            gridColumns,
        )
        dragOffsetX.floatValue = nx
        dragOffsetY.floatValue = ny
    }
}
