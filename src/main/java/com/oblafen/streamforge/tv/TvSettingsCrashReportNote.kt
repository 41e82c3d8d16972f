/*
 * Renders one list item saying whether a crash report is stored, choosing between two fixed
 * sentences.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The flag is a plain value set at construction, so a changed flag needs a new instance to show
 * up.
 */
internal class TvSettingsCrashReportNote (
    private val hasCrashReport: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = if (hasCrashReport) {
                "A crash report is stored on this TV."
            } else {
                "No crash report is currently stored."
            },
            color = TvMuted,
            fontSize = 16.sp,
        )
    }
}
