/*
 * Decorates a search text field by drawing a muted hint while the query is blank.
 */
package com.oblafen.streamforge.tv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

private class TvSearchPlaceholderContent(
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        // Blank includes a query of only spaces, so the hint stays until other text is typed.
        if (query.value.isBlank()) {
            Text(
                text = "Search movies and series",
                color = TvMuted,
                fontSize = 20.sp,
            )
        }
        // The field itself is drawn in every case.
        innerTextField()
    }

}
