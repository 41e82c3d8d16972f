/*
 * Shows the double-tap seek interval from the library state as the number followed by "seconds",
 * so 10 becomes "10 seconds".
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.oblafen.streamforge.library.LibraryState

internal class SeekIntervalItem(private val library: State<LibraryState>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SettingLine("Seek interval", "${library.value.doubleTapSeekSeconds} seconds")
    }
}
