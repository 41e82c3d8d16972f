/*
 * Wraps the Discover prompt in a rounded card with the panel colour, for use as a lazy list item.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class OpenDiscoverCard(
    private val onOpenDiscover: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The content lambda has a ColumnScope receiver, so this is the card's column scope. It is
        // handed to a new OpenDiscoverCardContent built with the same callback.
        Card(
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = RebuiltPanel),
            content = { OpenDiscoverCardContent(onOpenDiscover)(this) },
        )
    }
}
