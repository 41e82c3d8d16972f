/*
 * Draws a centred prompt that asks the user to rate, save, like or watch titles, with a single
 * button that runs the supplied callback.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class OpenDiscoverCardContent(
    private val onOpenDiscover: () -> Unit,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // The content spans the card's width with 22 dp of padding and 10 dp between children, and
        // every child is centred horizontally.
        Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it and read only the texts.
            Icon(Icons.Default.AutoAwesome, null, Modifier.size(36.dp), tint = RebuiltAccent)
            Text("Build your recommendations", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black)
            Text("Rate, save, like, or watch a few titles so Cinemize has real taste signals to work from.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The callback is passed as the button's onClick and runs on each tap, with no
            // debouncing in this code.
            Button(onOpenDiscover) { Text("Open Discover") }
        }
    }
}
