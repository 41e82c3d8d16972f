/*
 * Shows preferredStreamSort from the library state as a setting row, so the row updates when that
 * state changes.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.oblafen.streamforge.library.LibraryState

internal class StreamSortItem(private val library: State<LibraryState>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SettingLine("Stream sorting", library.value.preferredStreamSort)
    }
}
