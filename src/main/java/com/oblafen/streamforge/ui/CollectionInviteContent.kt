/*
 * Renders the body of one pending shared-collection invite card: the collection name, a line
 * explaining the sharing mode, and Add and Decline buttons. Each button launches a coroutine on
 * the caller's scope. Add calls sync.acceptInvite and reports the result in a Toast. Decline asks
 * client to remove the invite. Both then reload the pending invites for profileId into the shared
 * invites state, so the caller's list recomposes with the new set.
 */
package com.oblafen.streamforge.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.social.CollectionInvite
import com.oblafen.streamforge.social.CollectionShareSync
import com.oblafen.streamforge.social.SocialClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The contents of a pending collection invite card: who shared what, and the accept/decline choice. */
@Composable
internal fun ColumnScope.CollectionInviteContent(
    invite: CollectionInvite,
    scope: CoroutineScope,
    sync: CollectionShareSync,
    profileId: String,
    context: Context,
    client: SocialClient,
    invites: MutableState<List<CollectionInvite>>,
) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(invite.collectionName, fontWeight = FontWeight.Bold)
        // invite.collaborate picks the wording: true means both people can edit titles, false
        // means a synced read-only copy.
        Text(
            if (invite.collaborate)
                "${invite.ownerName} invited you to collaborate. You can both add and remove titles."
            else
                "${invite.ownerName} shared this collection. It stays in sync and is view only.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = {
                scope.launch {
                    // Acceptance finishes before the toast and the reload, so the refreshed list
                    // already reflects the accepted invite.
                    val ok = sync.acceptInvite(profileId, invite.id) == null
                    Toast.makeText(context, if (ok) "Collection added" else "Couldn't join", Toast.LENGTH_SHORT).show()
                    // The reload replaces the whole list; if the lookup yields null, the list
                    // keeps its current value.
                    invites.value = client.loadCollectionInvites(profileId).value ?: invites.value
                }
            }) { Text("Add") }
            TextButton(onClick = {
                scope.launch {
                    // Decline shows no toast; the card goes away only when the reload below no
                    // longer returns this invite.
                    sync.declineInvite(profileId, invite.id)
                    invites.value = client.loadCollectionInvites(profileId).value ?: invites.value
                }
            }) { Text("Decline") }
        }
    }
}
