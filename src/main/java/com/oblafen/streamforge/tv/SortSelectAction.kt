package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.library.LibraryManager

internal class SortSelectAction(
    private val value: TvStreamSort,
    private val libraryManager: LibraryManager,
    private val sortState: MutableState<TvStreamSort>
) : () -> Unit {
    /**
     * The on-screen sort changes first, then the choice is saved through libraryManager.
     */
    override fun invoke() {
        sortState.value = this.value
        // CACHED is stored as "RD_FIRST", every other sort under its own name
        libraryManager.setPreferredStreamSort(
            this.value.takeUnless {
                it == TvStreamSort.CACHED
            }?.name ?: "RD_FIRST"
        )
    }
}
