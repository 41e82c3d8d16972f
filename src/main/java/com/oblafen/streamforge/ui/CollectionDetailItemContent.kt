/*
 * Draws one title cell in a collection's detail grid and connects the card's callbacks to drag
 * state that all cells share. Dragging starts when onDragStart records this cell's key and zeroes
 * both offsets. DragMoveHandler then applies each move against the shared reorder list, strides
 * and column count. onDragCancel clears the key and the offsets. Every cell writes its measured
 * size into the same width and height fields.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.library.TitleCollection

// Grid cell for one saved title; only the dragged cell is shifted by the current drag offset.
internal class CollectionDetailItemContent(
    private val items: List<SavedTitle>,
    private val collection: TitleCollection,
    private val manager: LibraryManager,
    private val state: LibraryState,
    private val onOpen: (SavedTitle) -> Unit,
    private val colStride: Float,
    private val rowStride: Float,
    private val draggingKey: MutableState<String?>,
    private val reordering: MutableState<Boolean>,
    private val dragOffsetX: MutableFloatState,
    private val dragOffsetY: MutableFloatState,
    private val cellWidthPx: MutableFloatState,
    private val cellHeightPx: MutableFloatState,
    private val reorderItems: SnapshotStateList<SavedTitle>,
    private val gridColumns: Int,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
            // The index comes from the grid and must be a valid position in items.
            val item = items[index]
            // The dragged cell is matched by key, not index, so its offset stays with it while
            // reordering moves it to other positions.
            val itemKey = titleKey(item)
            val isDragged = draggingKey.value == itemKey
            // Reordering can start only in an editable collection with no reorder in progress.
            // Cells that are not dragged get zero offsets, so only the dragged card is moved.
            CollectionTitleWideCard(
        item = item,
        collection = collection,
        manager = manager,
        state = state,
        reordering = reordering.value,
        canReorder = collection.canEdit && !reordering.value,
        dragging = isDragged,
        dragOffsetX = if (isDragged) dragOffsetX.floatValue else 0f,
        dragOffsetY = if (isDragged) dragOffsetY.floatValue else 0f,
        onOpen = { onOpen(item) },
        onAction = ToggleTitleInCollectionAction(manager, collection, item),
        onMeasuredSize = { width, height ->
            cellWidthPx.floatValue = width
            cellHeightPx.floatValue = height
        },
        onDragStart = {
            draggingKey.value = itemKey
            dragOffsetX.floatValue = 0f
            dragOffsetY.floatValue = 0f
        },
        onDragBy = DragMoveHandler(
            reorderItems,
            colStride,
            rowStride,
            gridColumns,
            manager,
            collection,
            dragOffsetX,
            dragOffsetY,
            draggingKey,
        ),
        onDragCancel = {
            draggingKey.value = null
            dragOffsetX.floatValue = 0f
            dragOffsetY.floatValue = 0f
        },
    )
    }
}
