/*
 * Renders a title's cast as one muted line of text inside a lazy list item. The caller supplies
 * the metadata item at construction and then invokes the instance.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.stremio.StremioMetaItem

class DetailsCastText(private val item: StremioMetaItem) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Shows at most the first eight cast names, joined with commas; ten names give eight, and
        // an empty cast still shows the "Cast: " prefix.
        Text(
            "Cast: ${item.cast.take(8).joinToString(", ")}",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
