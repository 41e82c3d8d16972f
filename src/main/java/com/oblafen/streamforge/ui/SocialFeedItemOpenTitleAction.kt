package com.oblafen.streamforge.ui

import com.oblafen.streamforge.social.SocialFeedItem

internal class SocialFeedItemOpenTitleAction(
    private val item: SocialFeedItem,
    private val onOpenTitle: (String, String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Feed items without a media type are opened as movies.
        if (item.mediaId.isNotBlank()) {
            onOpenTitle(item.mediaType.ifBlank { "movie" }, item.mediaId, item.mediaTitle)
        }
    }
}
