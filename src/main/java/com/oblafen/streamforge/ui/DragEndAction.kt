/*
 * Ends a drag by clearing the dragged item's key and resetting both offsets to zero, which undoes
 * the state DragStartAction set.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragEndAction(
    private val draggingKey: MutableState<String?>,
    private val dragOffsetX: MutableFloatState,
    private val dragOffsetY: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggingKey.value = null
        dragOffsetX.floatValue = 0f
        dragOffsetY.floatValue = 0f
    }
}
