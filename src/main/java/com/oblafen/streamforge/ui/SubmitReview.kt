/*
 * Publishes a review draft with an optional rating through the reviews client. It first refreshes
 * the session and checks that a session token and a profile exist. Each result replaces the shared
 * page state, and the busy flag is cleared before returning.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.community.CommunityReviewsClient
import com.oblafen.streamforge.community.CommunityReviewsPage
import com.oblafen.streamforge.stremio.StremioMetaItem

internal suspend fun submitReview(
    reviewsApp: StreamForgeApp,
    reviewsClient: CommunityReviewsClient,
    item: StremioMetaItem,
    rating: Int?,
    reviewsPage: androidx.compose.runtime.MutableState<CommunityReviewsPage>,
    reviewsBusy: androidx.compose.runtime.MutableState<Boolean>,
    reviewDraft: androidx.compose.runtime.MutableState<String>,
) {
    // Publishes the draft; if the server rejects the session, refreshes it once and retries.
    runCatching { reviewsApp.accountManager.refreshSession() }
    // Both helpers are functions, so each call rereads the token and profile state, and the retry
    // after a refresh relies on that.
    fun hasAuth(): Boolean = !reviewsApp.accountManager.sessionTokenForPasskeys().isNullOrBlank()
    fun pid(): String? = reviewsApp.accountManager.state.value.let { it.activeProfileId ?: it.profiles.firstOrNull()?.id }

    val profileId = pid()
    if (!hasAuth() || profileId.isNullOrBlank()) {
        // Keeps the current reviews and own review and only sets a sign-in message as the error,
        // so nothing is sent.
        reviewsPage.value = CommunityReviewsPage(reviewsPage.value.reviews, reviewsPage.value.myReview, "Sign in under Settings → Account to publish reviews.")
        reviewsBusy.value = false
        return
    }

    val page = reviewsClient.upsert(item.type, item.id, item.name, reviewDraft.value, rating, profileId)
    reviewsPage.value = page
    // Detects an auth failure only by these three phrases, ignoring case; any other error just
    // stays on the page.
    if (
        page.error?.contains("session expired", ignoreCase = true) == true ||
        page.error?.contains("Authentication required", ignoreCase = true) == true ||
        page.error?.contains("Sign in under Settings", ignoreCase = true) == true
    ) {
        // A thrown refresh counts as false, so the retry is skipped and the first error page
        // remains.
        val refreshed = runCatching { reviewsApp.accountManager.refreshSession() }.getOrDefault(false)
        if (refreshed && hasAuth()) {
            val retryPid = pid()
            if (!retryPid.isNullOrBlank()) {
                // The retry's page replaces the state whatever its outcome; no further retry
                // follows.
                reviewsPage.value = reviewsClient.upsert(item.type, item.id, item.name, reviewDraft.value, rating, retryPid)
            }
        }
    }
    reviewsBusy.value = false
}
