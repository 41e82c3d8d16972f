/*
 * Sends a member role change for a cloud collection and then reloads the people list on both
 * success and failure.
 */
package com.oblafen.streamforge.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.social.CollectionPeople
import com.oblafen.streamforge.social.CollectionPerson
import com.oblafen.streamforge.social.SocialClient
import kotlinx.coroutines.CoroutineScope

internal suspend fun collectionPeopleRoleChange(
    socialClient: SocialClient,
    profileId: String,
    cloudId: String,
    person: CollectionPerson,
    role: String,
    context: Context,
    busy: MutableState<Boolean>,
    signedIn: Boolean,
    scope: CoroutineScope,
    people: MutableState<CollectionPeople?>,
    error: MutableState<String?>,
) {
    val result = socialClient.setCollectionMemberRole(profileId, cloudId, person.profileId, role)
    // busy is cleared once the request returns, whatever the result.
    busy.value = false
    // Only a failed result shows a long toast; success shows no message.
    result.error?.let {
        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
    }
    // The reload runs after both success and failure, using the same scope, client and state
    // holders as the dialog.
    CollectionPeopleDialogReload(
        signedIn = signedIn,
        profileId = profileId,
        cloudId = cloudId,
        scope = scope,
        socialClient = socialClient,
        people = people,
        error = error,
    )
}
