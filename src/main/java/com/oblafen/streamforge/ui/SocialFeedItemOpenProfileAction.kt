/*
 * Click handler for a feed item that forwards to openProfile, naming the item's profileId as the
 * target and the held profileId as the active one, and handing over the shared selected-profile
 * and error states for openProfile to update.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialFeedItem
import com.oblafen.streamforge.social.SocialProfileDetails
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance be passed directly wherever a plain onClick is
 * expected.
 */
internal class SocialFeedItemOpenProfileAction(
    private val item: SocialFeedItem,
    private val coroutineScope: CoroutineScope,
    private val client: SocialClient,
    private val profileId: String,
    private val selectedProfile: MutableState<SocialProfileDetails?>,
    private val actionError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openProfile(scope = coroutineScope,
            client = client,
            activeProfileId = profileId,
            selectedProfile = selectedProfile,
            actionError = actionError,
            targetProfileId = item.profileId,
        )
    }
}
