/*
 * Tests CommunityReviewsClient with an author profile and a reader profile from TestProfiles,
 * switching with use() before each call. One test checks that a published review is trimmed and
 * flagged as the author's own. It also checks that the reader sees it as someone else's and that
 * it is gone after deletion. The other test checks the error text of refused writes.
 */
package com.oblafen.streamforge.community

import com.oblafen.streamforge.auth.SecureTokenStore
import com.oblafen.streamforge.social.TestProfiles
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class CommunityReviewsClientTest {
    private val app = TestProfiles.app()
    private val client = CommunityReviewsClient(app)

    @Test
    fun reviewIsPublishedListedForOthersAndDeleted() = runBlocking {
        val author = TestProfiles.register(app, "rae")
        val reader = TestProfiles.register(app, "rex")
        val media = "tt-review-${reader.id}"
        author.use()
        // An out-of-range rating is clamped to 10 rather than refused by the server.
        val mine = client.upsert("movie", media, "Harbor Lights", "  Worth it.  ", 12, author.id).myReview!!
        assertEquals(Triple("Worth it.", 10, true), Triple(mine.body, mine.rating, mine.isMine))
        reader.use()
        val seen = client.list("movie", media, reader.id)
        // The reader has written no review, so myReview is null.
        assertNull(seen.myReview)
        assertEquals(listOf(author.name to false), seen.reviews.map { it.authorName to it.isMine })
        author.use()
        val after = client.delete("movie", media, author.id)
        assertTrue(after.error == null && after.reviews.isEmpty() && after.myReview == null)
    }

    @Test
    fun rejectedWritesCarryTheirReason() = runBlocking {
        val author = TestProfiles.register(app, "rue")
        assertEquals("Write something before publishing", client.upsert("movie", "tt-x", "X", "   ", null, author.id).error)
        // A token the server does not accept gives the expired-session message. Once the store is
        // cleared, delete gives the different missing-session message.
        SecureTokenStore(app).save("expired-token")
        assertEquals("Sign in under Settings → Account (session expired or missing).",
            client.upsert("movie", "tt-x", "X", "Good", 7, author.id).error)
        SecureTokenStore(app).clear()
        assertEquals("Sign in under Settings → Account to publish reviews.", client.delete("movie", "tt-x", author.id).error)
    }
}
