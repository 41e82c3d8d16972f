/*
 * Springs a horizontal offset back to zero, writing each frame into the shared state.
 */
package com.oblafen.streamforge.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

internal class RebuiltRecommendationCardOffsetAnimation(
    private val offsetX: MutableFloatState
) {
    suspend fun animate() {
        // Starting from the current offset keeps motion continuous, and the call suspends until
        // the spring settles.
        val animatable = Animatable(offsetX.floatValue)
        animatable.animateTo(0f, spring()) { offsetX.floatValue = value }
    }
}
