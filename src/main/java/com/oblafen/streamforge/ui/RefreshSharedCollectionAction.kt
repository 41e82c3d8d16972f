/*
 * A suspending action that asks the share sync to refresh for one fixed profile id. Unlike its
 * neighbours, it implements no function type.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.social.CollectionShareSync

internal class RefreshSharedCollectionAction(
    private val sync: CollectionShareSync,
    private val profileId: String,
) {
    suspend operator fun invoke() {
        sync.refresh(profileId)
    }
}
