/*
 * Renders one feed entry for a lazy list by looking up the item at an index, building two click
 * actions and passing them to SocialFeedCard. The profile action receives the coroutine scope,
 * client, profileId and the shared selectedProfile and actionError states. The title action
 * receives only the item and onOpenTitle.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialFeedItem
import com.oblafen.streamforge.social.SocialProfileDetails
import kotlinx.coroutines.CoroutineScope

class SocialFeedItemContent(
    private val items: List<Any>,
    private val coroutineScope: CoroutineScope,
    private val client: SocialClient,
    private val profileId: String,
    private val onOpenTitle: (String, String, String) -> Unit,
    private val selectedProfile: androidx.compose.runtime.MutableState<SocialProfileDetails?>,
    private val actionError: androidx.compose.runtime.MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every rendered index must hold a SocialFeedItem, or the cast throws ClassCastException.
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index] as SocialFeedItem
        // Keyed on scope, client, profileId and item, so recomposition reuses the same action
        // object until one of these keys changes.
        val onClick = remember(coroutineScope, client, profileId, item) {
            SocialFeedItemOpenProfileAction(
                item = item,
                coroutineScope = coroutineScope,
                client = client,
                profileId = profileId,
                selectedProfile = selectedProfile,
                actionError = actionError
            )
        }
        val onOpenTitleClick = remember(item, onOpenTitle) {
            SocialFeedItemOpenTitleAction(
                item = item,
                onOpenTitle = onOpenTitle
            )
        }
        SocialFeedCard(
            item = item,
            onClick = onClick,
            onOpenTitle = onOpenTitleClick
        )
    }
}
