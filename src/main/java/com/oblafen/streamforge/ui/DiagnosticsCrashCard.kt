/*
 * Shows the crash text unchanged as small body text inside a padded card with the Panel container
 * color. Because it is a LazyItemScope extension, it can only be called from a lazy list item.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.DiagnosticsCrashCard(crashOnly: String) {
    Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
        Text(
            crashOnly,
            modifier = Modifier.padding(14.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
