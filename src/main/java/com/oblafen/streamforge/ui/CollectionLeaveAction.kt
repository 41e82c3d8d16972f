/*
 * Leaves a collection and then closes the screen. If the collection has no cloud id, or the user
 * is signed out, it is deleted from the local library straight away. Otherwise the social client
 * must first accept the leave. If that call returns an error, the message is shown as a toast and
 * nothing else happens, so the local copy and the screen stay in place.
 */
package com.oblafen.streamforge.ui

import android.content.Context
import android.widget.Toast
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.TitleCollection
import com.oblafen.streamforge.social.SocialClient

internal class CollectionLeaveAction(
    private val collection: TitleCollection,
    private val signedIn: Boolean,
    private val socialClient: SocialClient,
    private val profileId: String,
    private val context: Context,
    private val library: LibraryManager,
    private val onBack: () -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val cloudId = collection.cloudId
        // Local-only collections are deleted directly; shared ones are left on the server first.
        if (cloudId == null || !signedIn) {
            library.deleteCollection(collection.id)
            onBack()
            return
        }
        val left = socialClient.leaveSharedCollection(profileId, cloudId)
        val error = left.error
        if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
            return
        }
        // This line is reached only when the leave call returned no error, so the local delete
        // follows the server's acceptance.
        library.deleteCollection(collection.id)
        onBack()
    }
}
