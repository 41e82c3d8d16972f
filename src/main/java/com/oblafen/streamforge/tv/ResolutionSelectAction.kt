/*
 * Click action for a resolution chip: it sets the shared state to the chosen filter, then saves
 * the filter's name through LibraryManager.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.library.LibraryManager

internal class ResolutionSelectAction(
    private val value: TvResolutionFilter,
    private val libraryManager: LibraryManager,
    private val resolutionState: MutableState<TvResolutionFilter>
) : () -> Unit {
    override fun invoke() {
        resolutionState.value = this.value
        libraryManager.setPreferredResolutionFilter(this.value.name)
    }
}
