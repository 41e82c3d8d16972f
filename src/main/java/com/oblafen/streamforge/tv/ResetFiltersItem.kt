/*
 * Shows an empty-state message when no sources match the current filters, with a button that puts
 * both filters back to their defaults.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.library.LibraryManager

@Composable
internal fun ResetFiltersItem(
    resolutionState: MutableState<TvResolutionFilter>,
    sortState: MutableState<TvStreamSort>,
    libraryManager: LibraryManager
) {
    EmptyTvState("No sources match these filters", "Clear or change resolution/sort filters.")
    Spacer(Modifier.height(8.dp))
    // The click sets the screen's MutableState values and also saves the same defaults through
    // LibraryManager as the strings ALL and RESOLUTION, so both the visible list and the stored
    // preferences are reset.
    Button(onClick = {
        resolutionState.value = TvResolutionFilter.ALL
        sortState.value = TvStreamSort.RESOLUTION
        libraryManager.setPreferredResolutionFilter("ALL")
        libraryManager.setPreferredStreamSort("RESOLUTION")
    }, colors = tvButtonColors) { Text("Reset filters") }
}
