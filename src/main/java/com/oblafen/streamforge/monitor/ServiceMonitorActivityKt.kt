package com.oblafen.streamforge.monitor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun MonitorContent(snapshot: ServiceMonitorSnapshot) {
    // The overall status card is always the first row. One card per service follows in list order,
    // and an empty list leaves only that card.
    LazyColumn {
        item { OverallStatusCard(snapshot.overallStatus, snapshot.updatedAt) }
        items(snapshot.services) { item -> ServiceCard(item) }
    }
}

@Composable
fun ServiceCard(item: ServiceMonitorItem) {
    // Label and color both come from the same status, so the badge text and tint always match.
    val statusLabel = item.status.label
    val statusColor = item.status.color
    Card {
        Column {
            Row {
                Text(text = item.name)
                // Status badge
                Surface {
                    Text(
                        text = statusLabel,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = statusColor,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
    }
}
