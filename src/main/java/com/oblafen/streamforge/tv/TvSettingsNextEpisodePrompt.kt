/*
 * Renders a settings row with the next-episode prompt delay in seconds, read from the library
 * state holder during composition so the row updates when that value changes.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.oblafen.streamforge.library.LibraryState

internal class TvSettingsNextEpisodePrompt(val library: State<LibraryState>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingLine(
            "Next episode prompt",
            "${library.value.nextEpisodePromptSeconds} seconds",
        )
    }
}
