/*
 * Renders, as one lazy list item, a visibility picker for the currently-watching setting of a
 * shared privacy state, and writes each selection back into that state.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.social.SocialPrivacy

class CurrentlyWatchingPicker(
    private val privacy: MutableState<SocialPrivacy>,
) : @Composable
    (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope): Unit {
        // Reading privacy.value during composition makes this item recompose whenever the shared
        // privacy state is replaced.
        val currentlyWatching = privacy.value.currentlyWatching
        SocialVisibilityPicker(
            label = "Currently watching",
            selected = currentlyWatching,
            onSelect = { privacy.value = privacy.value.copy(currentlyWatching = it) },
        )
    }
}
