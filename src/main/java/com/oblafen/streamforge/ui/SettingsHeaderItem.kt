/*
 * Draws the settings list header. It is a bold headline reading Settings when expanded, and an
 * accent-tinted settings icon otherwise.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * expanded is fixed per instance, so switching between the two forms needs a new instance.
 */
internal class SettingsHeaderItem(
    private val expanded: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        if (expanded) {
            Text("Settings", modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 10.dp
            ), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
        }
        else {
            // Since no text is shown here, the content description keeps the collapsed icon
            // labelled Settings for accessibility services.
            Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = Accent, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp))
        }
    }
}
