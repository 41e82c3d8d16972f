/*
 * Starts a drag for one item by storing its key and zeroing both offsets, so later deltas are
 * measured from this item's own cell.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragStartAction(
    private val key: String,
    private val draggingKey: MutableState<String?>,
    private val dragOffsetX: MutableFloatState,
    private val dragOffsetY: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggingKey.value = key
        dragOffsetX.floatValue = 0f
        dragOffsetY.floatValue = 0f
    }
}
