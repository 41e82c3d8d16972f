/*
 * Pure helpers for a saved-title collection: one orders items by a sort mode, and the others turn
 * a drag offset into a target slot in a list or grid. Each target function pairs with an offset
 * function. Once the item has moved, the offset function subtracts the stride distance already
 * covered. The remaining offset is then measured from the new index.
 */
@file:JvmName("LibraryManagerKt")

package com.oblafen.streamforge.library

/**
 * MANUAL returns the list as given. The Kotlin sorts are stable, so ties keep their input order,
 * and name comparisons ignore case.
 */
fun sortCollectionItems(items: List<SavedTitle>, mode: CollectionSortMode): List<SavedTitle> = when (mode) {
    CollectionSortMode.MANUAL -> items
    CollectionSortMode.NAME_AZ -> items.sortedBy { it.name.lowercase() }
    CollectionSortMode.NAME_ZA -> items.sortedByDescending { it.name.lowercase() }
    CollectionSortMode.NEWEST -> items.sortedByDescending { it.savedAt }
    CollectionSortMode.MOVIES_FIRST -> items.sortedWith(
        compareBy<SavedTitle> { if (it.type == "movie") 0 else 1 }.thenBy { it.name.lowercase() },
    )
    CollectionSortMode.SERIES_FIRST -> items.sortedWith(
        compareBy<SavedTitle> { if (it.type == "series") 0 else 1 }.thenBy { it.name.lowercase() },
    )
}

fun collectionReorderTargetIndex(
    fromIndex: Int,
    dragOffsetY: Float,
    stridePx: Float,
    lastIndex: Int,
): Int {
    if (stridePx <= 0f || lastIndex < 0) return fromIndex
    if (fromIndex !in 0..lastIndex) return fromIndex
    // Rounds to the nearest slot. For example, from index 3 with offset -160 and stride 100, the
    // shift is -2, giving index 1.
    val shift = kotlin.math.round(dragOffsetY / stridePx).toInt()
    return (fromIndex + shift).coerceIn(0, lastIndex)
}

fun collectionGridReorderTargetIndex(
    fromIndex: Int,
    dragOffsetX: Float,
    dragOffsetY: Float,
    strideX: Float,
    strideY: Float,
    columns: Int,
    lastIndex: Int,
): Int {
    // A non-positive stride on one axis only disables movement along that axis.
    if (columns <= 0 || lastIndex < 0) return fromIndex
    if (fromIndex !in 0..lastIndex) return fromIndex
    val fromRow = fromIndex / columns
    val fromCol = fromIndex % columns
    val columnShift = if (strideX > 0f) kotlin.math.round(dragOffsetX / strideX).toInt() else 0
    val rowShift = if (strideY > 0f) kotlin.math.round(dragOffsetY / strideY).toInt() else 0
    val toCol = (fromCol + columnShift).coerceIn(0, columns - 1)
    // The row is clamped to the last row, and the final clamp covers a partly filled last row.
    // With 3 columns and lastIndex 7, dragging index 2 down two rows gives 2*3+2=8, which is
    // clamped to 7.
    val toRow = (fromRow + rowShift).coerceIn(0, lastIndex / columns)
    return (toRow * columns + toCol).coerceIn(0, lastIndex)
}

/** Adjusts the grid drag offset after the item moves from [fromIndex] to [toIndex]. */
fun collectionGridReorderOffsetAfterMove(
    dragOffsetX: Float,
    dragOffsetY: Float,
    fromIndex: Int,
    toIndex: Int,
    strideX: Float,
    strideY: Float,
    columns: Int,
): Pair<Float, Float> {
    // With 3 columns, a move from 1 to 5 crosses one column and one row, so each offset drops by
    // one stride.
    if (columns <= 0) return dragOffsetX to dragOffsetY
    val fromRow = fromIndex / columns
    val fromCol = fromIndex % columns
    val toRow = toIndex / columns
    val toCol = toIndex % columns
    return Pair(
        dragOffsetX - (toCol - fromCol) * strideX,
        dragOffsetY - (toRow - fromRow) * strideY,
    )
}

/** Adjusts the list drag offset after the item moves from [fromIndex] to [toIndex]. */
fun collectionReorderOffsetAfterMove(
    dragOffsetY: Float,
    fromIndex: Int,
    toIndex: Int,
    stridePx: Float,
): Float = dragOffsetY - (toIndex - fromIndex) * stridePx
