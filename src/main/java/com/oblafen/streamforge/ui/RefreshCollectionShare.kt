/*
 * Suspends until the share sync has refreshed data for one profile id.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.social.CollectionShareSync

internal suspend fun refreshCollectionShare(sync: CollectionShareSync, profileId: String) {
    sync.refresh(profileId)
}
