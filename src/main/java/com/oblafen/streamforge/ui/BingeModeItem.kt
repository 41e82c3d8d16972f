/*
 * Shows one filter chip per BingeMode value in a wrapping row with 8dp spacing, marks the chip
 * equal to binge as selected, and sends taps to the library manager's setBingeMode.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.library.BingeMode
import com.oblafen.streamforge.library.LibraryManager

@Composable
internal fun BingeModeItem(
    binge: BingeMode,
    library: LibraryManager,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each click lambda is remembered per library and mode, so every chip keeps the same
        // callback across recompositions.
        BingeMode.entries.forEach { mode ->
            FilterChip(
                selected = binge == mode,
                onClick = remember(library, mode) { { library.setBingeMode(mode) } },
                label = { BingeModeChipLabel(mode) },
            )
        }
    }
}
