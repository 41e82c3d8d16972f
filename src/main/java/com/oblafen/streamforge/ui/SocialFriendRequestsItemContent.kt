/*
 * Renders one pending friend request as a Card for a lazy list. The request is taken from items by
 * index. It is handed to a SocialFriendRowContent that is invoked inside the card, together with
 * the coroutine scope, client, profileId and the shared dashboard, privacy, selectedProfile,
 * actionError and loading states.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialDashboard
import com.oblafen.streamforge.social.SocialFriendRequest
import com.oblafen.streamforge.social.SocialPrivacy
import com.oblafen.streamforge.social.SocialProfileDetails
import kotlinx.coroutines.CoroutineScope

class SocialFriendRequestsItemContent(
    private val items: List<Any>,
    private val coroutineScope: CoroutineScope,
    private val client: SocialClient,
    private val profileId: String,
    private val dashboard: MutableState<SocialDashboard>,
    private val privacy: MutableState<SocialPrivacy>,
    private val selectedProfile: androidx.compose.runtime.MutableState<SocialProfileDetails?>,
    private val actionError: androidx.compose.runtime.MutableState<String?>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each rendered index must hold a SocialFriendRequest, or the cast throws
        // ClassCastException.
        val request = items[index] as SocialFriendRequest
        Card(
            colors = CardDefaults.cardColors(containerColor = Panel),
            content = {
                SocialFriendRowContent(
                    coroutineScope = coroutineScope,
                    client = client,
                    profileId = profileId,
                    request = request,
                    dashboard = dashboard,
                    privacy = privacy,
                    selectedProfile = selectedProfile,
                    actionError = actionError,
                    loading = loading
                )(this)
            },
        )
    }
}
