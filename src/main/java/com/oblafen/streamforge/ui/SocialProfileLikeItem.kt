/*
 * Draws one lazy-list row: invoke reads the entry at index in items and shows only its mediaTitle,
 * so the caller must keep index inside the list.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.social.SocialFeedItem

internal class SocialProfileLikeItem(
    private val items: List<SocialFeedItem>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Text(item.mediaTitle)
    }
}
