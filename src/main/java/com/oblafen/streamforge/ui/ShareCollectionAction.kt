/*
 * Shares a collection with a target through the social client, then ends the busy state and
 * reports either the new id and revision or an error.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.library.TitleCollection
import com.oblafen.streamforge.social.SocialClient

internal suspend fun shareCollectionAction(
    client: SocialClient,
    profileId: String,
    collection: TitleCollection,
    target: String,
    collaborate: Boolean,
    onShared: (String, Long) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val result = client.shareCollection(
        profileId,
        collection.id,
        collection.name,
        collection.items,
        target,
        collaborate,
        collection.colorIndex,
    )
    busy.value = false
    // Without a value, the result's error is shown, or a default message if that is null too.
    result.value?.let { outcome ->
        onShared(outcome.id, outcome.revision)
    } ?: run { error.value = result.error ?: "Could not send invite" }
}
