package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.social.SocialPrivacy

class WatchHistoryPicker(
    private val privacy: MutableState<SocialPrivacy>,
) : @Composable
    (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope): Unit {
        val history = privacy.value.history
        // Renders a visibility picker for the watch-history setting; each selection copies the
        // whole privacy object, so the other fields keep their values.
        SocialVisibilityPicker(
            label = "Watch history",
            selected = history,
            onSelect = { privacy.value = privacy.value.copy(history = it) },
        )
    }
}
