/*
 * Writes a measured cell width and height into shared float states, skipping any dimension that is
 * zero or negative so the last positive size stays.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableFloatState

internal class CellSizeUpdater(
    private val cellWidthPx: MutableFloatState,
    private val cellHeightPx: MutableFloatState,
) : (Float, Float) -> Unit {
    override fun invoke(width: Float, height: Float) {
        if (width > 0f) cellWidthPx.floatValue = width
        if (height > 0f) cellHeightPx.floatValue = height
    }
}
