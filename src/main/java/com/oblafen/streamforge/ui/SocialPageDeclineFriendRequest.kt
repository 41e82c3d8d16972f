/*
 * Holds what is needed to decline one friend request, but unlike the accept handler it launches
 * nothing itself. Its suspend respond must be called from a coroutine, and it sends a false
 * response before refreshing the page.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialDashboard
import com.oblafen.streamforge.social.SocialFriendRequest
import com.oblafen.streamforge.social.SocialPrivacy

import kotlinx.coroutines.CoroutineScope

private class SocialPageDeclineFriendRequest(
    private val client: SocialClient,
    private val profileId: String,
    private val request: SocialFriendRequest,
    private val actionError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val dashboard: MutableState<SocialDashboard>,
    private val privacy: MutableState<SocialPrivacy>
) {
    suspend fun respond() {
        val result = client.respondFriendRequest(profileId, request.id, false)
        // The error is written before the refresh starts, the same order the accept handler uses.
        actionError.value = result.error
        socialPageRefresh(profileId, scope, loading, client, dashboard, privacy, actionError)
    }
}
