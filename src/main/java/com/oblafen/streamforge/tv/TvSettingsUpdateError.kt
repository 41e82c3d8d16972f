/*
 * Renders a given error message as one list item in a reddish colour, with the text fixed at
 * construction.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class TvSettingsUpdateError (
    private val text: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = text,
            color = Color(0xFFFFA0A0),
        )
    }
}
