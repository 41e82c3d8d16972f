/*
 * Renders a title's summary as a padded paragraph in the muted text colour. The caller passes the
 * text at construction and invokes the instance within a lazy list item.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DetailsSummaryText(private val summary: String) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            summary,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
