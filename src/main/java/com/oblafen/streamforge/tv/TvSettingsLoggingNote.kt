/*
 * Renders a muted note whose wording depends on whether detailed diagnostic logging is on, read
 * from the observed Boolean state through tvSettingsDiagnostic.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

internal class TvSettingsLoggingNote (
    private val diagnosticDelegate: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // When the flag is false, the note describes the short diagnostic history that is kept
        // instead.
        Text(
            text = if (tvSettingsDiagnostic(diagnosticDelegate)) {
                "Detailed activity logging is on for this TV."
            } else {
                "Cinemize keeps a short diagnostic history on this TV to help when something goes wrong."
            },
            color = TvMuted,
            fontSize = 16.sp,
        )
    }
}
