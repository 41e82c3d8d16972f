/*
 * Tests CommunityRatingsClient with two profiles from TestProfiles, switching the active one with
 * use() before each write. The average is traced step by step. One rating of 8 gives 8.0 over 1. A
 * second rating of 15, clamped to 10, gives (8+10)/2 = 9.0 over 2. Clearing the second rating
 * returns the summary to 8.0 over 1. The second test covers handing over a token stored per
 * profile id in shared preferences.
 */
package com.oblafen.streamforge.community

import android.content.Context
import com.oblafen.streamforge.social.TestProfiles
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class CommunityRatingsClientTest {
    private val app = TestProfiles.app()
    private val client = CommunityRatingsClient(app)

    @Test
    fun ratingsAverageAcrossProfilesAndClear() = runBlocking {
        val a = TestProfiles.register(app, "ria")
        val b = TestProfiles.register(app, "rob")
        // The profile id suffix keeps this media id apart from other tests' ratings.
        val media = "tt-rate-${a.id}"
        a.use()
        assertEquals(CommunityRatingSummary(8.0, 1, 8), client.setRating("movie", media, "Dune", 8, a.name, a.id))
        b.use()
        // 15 is clamped to 10 before sending.
        assertEquals(CommunityRatingSummary(9.0, 2, 10), client.setRating("movie", media, "Dune", 15, b.name, b.id))
        // Fetched with a null profile id, the summary's third field is null while the average and
        // count stay.
        assertEquals(CommunityRatingSummary(9.0, 2, null), client.fetchSummary("movie", media, b.name, null))
        assertEquals(CommunityRatingSummary(8.0, 1, null), client.clearRating("movie", media, b.name, b.id))
    }

    @Test
    fun legacyTokenIsHandedOverOnlyForOwnProfile() = runBlocking {
        val other = TestProfiles.register(app, "oth")
        val me = TestProfiles.register(app, "leg")
        val prefs = app.getSharedPreferences("streamforge_community", Context.MODE_PRIVATE)
        prefs.edit().putString("token_${other.id}", "legacy-other").commit()
        // Another account's profile: the server refuses the hand-over, so the token stays for a later try.
        client.fetchSummary("movie", "tt-legacy", me.name, other.id)
        assertEquals("legacy-other", prefs.getString("token_${other.id}", null))
        prefs.edit().clear().putString("token_${me.id}", "legacy-mine").commit()
        // For the own profile the hand-over succeeds. The stored token is removed and a migration
        // flag is set for that id.
        assertNull(client.fetchSummary("movie", "tt-legacy", me.name, me.id).error)
        assertNull(prefs.getString("token_${me.id}", null))
        assertEquals(true, prefs.getBoolean("account_migration_${me.id}", false))
    }
}
