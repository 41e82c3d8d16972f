/*
 * Exercises AiRecommendationClient against the replacement server, which StubServer starts before
 * each test. One test sends a prompt with a candidate list and checks the picks. The other gives
 * only library taste and checks that seen titles are left out, and that a blank prompt with no
 * taste signals is refused.
 */
package com.oblafen.streamforge.ai

import com.oblafen.streamforge.StubServer
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class AiRecommendationClientTest {
    @Before
    fun setUp() = StubServer.ensureStarted()

    @Test
    fun picksFollowThePromptTheTypeAndTheYearsAsked() = runBlocking {
        val sent = StremioMetaItem(id = "tt7000001", type = "movie", name = "Lantern Coast", year = "2022", description = "A lighthouse on a lonely coast.")
        // The prompt asks for movies from 2021 to 2023. The sent item is from 2022, and the
        // assertion below expects it among the two picks.
        val result = AiRecommendationClient().recommend(LibraryState(), "a lighthouse movie from 2021 to 2023", "any", listOf(sent))
        assertNull(result.error)
        assertEquals(listOf("Harbor Lights", "Lantern Coast"), result.picks.map { it.title }.sorted())
        assertTrue(result.picks.all { it.type == "movie" && it.reason.length >= 20 })
    }

    @Test
    fun tasteSignalsAloneGivePicksAndLeaveOutWhatWasSeen() = runBlocking {
        val liked = SavedTitle("tt9100001", "movie", "Harbor Lights", null, null, "2021", null)
        // A liked title and an empty prompt are the only input, and the liked id must not come
        // back as a pick.
        val result = AiRecommendationClient().recommend(LibraryState(liked = listOf(liked)), "", "movie", emptyList())
        assertTrue(result.picks.isNotEmpty())
        assertTrue(result.picks.none { it.id == "tt9100001" })
        // A whitespace-only prompt, an empty library and no candidates must give an error and no
        // picks.
        val refused = AiRecommendationClient().recommend(LibraryState(), " ", "any", emptyList())
        assertNotNull(refused.error)
        assertTrue(refused.picks.isEmpty())
    }
}
