/*
 * Draws the add-to-collection icon: its shape depends on whether any membership is shared, and its
 * tint on the first membership.
 */
package com.oblafen.streamforge.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.oblafen.streamforge.library.TitleCollection

internal data class CollectionIconContent(
    val collectionMemberships: List<TitleCollection>,
) {
    @Composable
    operator fun invoke() {
        val membership = collectionMemberships.firstOrNull()
        val shared = collectionMemberships.any { it.isShared }
        // With no memberships the tint falls back to white.
        Icon(collectionIcon(shared), "Add to collection", tint = if (membership != null) collectionColor(membership) else Color.White)
    }
}
