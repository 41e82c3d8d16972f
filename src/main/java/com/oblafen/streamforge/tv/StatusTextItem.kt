/*
 * Shows a caller-supplied status string as plain text in one fixed color, holding no state of its
 * own.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.StatusTextItem(
    text: String,
) {
    Text(text, color = Color(0xFFD0D6DE))
}
