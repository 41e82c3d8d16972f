/*
 * Deletes the review stored for a title under one profile. It refreshes the account session, picks
 * a profile, and asks the reviews client to delete, then shows the returned page and resets the
 * draft and busy flag.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.community.CommunityReviewsClient
import com.oblafen.streamforge.community.CommunityReviewsPage
import com.oblafen.streamforge.stremio.StremioMetaItem

internal suspend fun deleteReview(
    reviewsApp: StreamForgeApp,
    reviewsClient: CommunityReviewsClient,
    item: StremioMetaItem,
    reviewsPage: androidx.compose.runtime.MutableState<CommunityReviewsPage>,
    reviewDraft: androidx.compose.runtime.MutableState<String>,
    reviewsBusy: androidx.compose.runtime.MutableState<Boolean>,
) {
    reviewsApp.accountManager.refreshSession()
    // Uses the active profile, or else the first profile; with no profiles the id is null and is
    // passed to delete unchanged.
    val profileId = reviewsApp.accountManager.state.value.let { it.activeProfileId ?: it.profiles.firstOrNull()?.id }
    reviewsPage.value = reviewsClient.delete(item.type, item.id, profileId)
    reviewDraft.value = ""
    reviewsBusy.value = false
}
