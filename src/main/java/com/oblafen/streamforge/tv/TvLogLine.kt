/*
 * Draws one log entry as plain 15sp text inside a lazy list item. Unlike the crash report, the
 * string is shown whole, with no length cap or panel.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class TvLogLine(private val text: String) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = text,
            color = Color(0xFFD0D6DE),
            fontSize = 15.sp
        )
    }
}
