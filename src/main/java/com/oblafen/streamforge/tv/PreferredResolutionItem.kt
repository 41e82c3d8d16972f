/*
 * Shows the preferred-resolution setting by passing preferredResolutionFilter from the library
 * state to SettingLine, so the row recomposes when that state changes.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.oblafen.streamforge.library.LibraryState

internal class PreferredResolutionItem(private val library: State<LibraryState>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SettingLine("Preferred resolution", library.value.preferredResolutionFilter)
    }
}
