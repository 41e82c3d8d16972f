/*
 * Turns accepting one friend request into a no-argument click handler. Invoking it launches a
 * coroutine on the given scope that sends an accept response for the request's id under profileId,
 * records that response's error, and then calls socialPageRefresh with the same shared states.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialDashboard
import com.oblafen.streamforge.social.SocialFriendRequest
import com.oblafen.streamforge.social.SocialPrivacy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SocialPageAcceptFriendRequest(
    private val scope: CoroutineScope,
    private val client: SocialClient,
    private val profileId: String,
    private val request: SocialFriendRequest,
    private val actionError: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val dashboard: MutableState<SocialDashboard>,
    private val privacy: MutableState<SocialPrivacy>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val result = client.respondFriendRequest(profileId, request.id, true)
            // This assignment always runs, so a null error from a successful response clears any
            // message left by an earlier action.
            actionError.value = result.error
            socialPageRefresh(profileId, scope, loading, client, dashboard, privacy, actionError)
        }
    }
}
