/*
 * Draws one lazy-list row for a title in progress: invoke takes the entry at index from items and
 * shows its mediaTitle, with the progress percent added only when one is set; index must lie
 * within items.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.social.SocialFeedItem

internal class SocialProfileWatchingItem(
    private val items: List<SocialFeedItem>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val mediaTitle = item.mediaTitle
        val progressPercent = item.progressPercent
        // Null progress leaves plain mediaTitle; 40 gives "Title • 40%". The value is not
        // range-checked.
        val s = progressPercent?.let { " • ${it}%" } ?: ""
        Text("$mediaTitle$s")
    }
}
