/*
 * Wraps opening one person's profile as a no-argument callback: every call forwards the captured
 * coroutine scope, client, profileId, selected-profile state and error state to openProfile.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialProfileDetails
import com.oblafen.streamforge.social.SocialProfileSummary
import kotlinx.coroutines.CoroutineScope

class OpenProfileAlternateAction(
    private val person: SocialProfileSummary,
    private val scope: CoroutineScope,
    private val client: SocialClient,
    private val profileId: String,
    private val selectedProfile: MutableState<SocialProfileDetails?>,
    private val actionError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The target is the captured person's id, which is passed after the other stored fields;
        // nothing is returned, so results appear only through the two states.
        openProfile(scope, client, profileId, selectedProfile, actionError, person.id)
    }
}
