/*
 * Renders a single lazy-list row showing a fixed message string in a constant ARGB color.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class DiagnosticProblemsMessageItem(private val message: String) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(text = message, color = Color(4288337919L))
    }
}
