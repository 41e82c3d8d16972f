/*
 * Checks that PreviewClient.load turns the titles in a library into upcoming-trailer videos, and
 * that a library with nothing upcoming gives no videos and an error message. Each test starts the
 * stub server first, and builds its titles through saved(), which sets every other SavedTitle
 * field to null.
 */
package com.oblafen.streamforge.trailers

import com.oblafen.streamforge.StubServer
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class PreviewClientTest {
    @Before
    fun setUp() = StubServer.ensureStarted()

    private fun saved(id: String, type: String, name: String) = SavedTitle(id, type, name, null, null, null, null)

    @Test
    fun savedTitlesBringTheirComingSoonTrailers() = runBlocking {
        // Quiet Valley has a future season; Harbor Lights shares a genre with the unreleased Tide Clock.
        val library = LibraryState(
            favorites = listOf(saved("tt9200001", "series", "Quiet Valley")),
            history = listOf(saved("tt9100001", "movie", "Harbor Lights")),
        )
        val result = PreviewClient().load(library, emptyList(), emptyList())
        assertNull(result.error)
        val byId = result.videos.associateBy { it.mediaId }
        // The keys are the favorite's own id and the unreleased title's id. Harbor Lights comes
        // from history but is not among the results, so a history title adds a related title
        // rather than itself.
        assertEquals(setOf("tt9200001", "tt9100006"), byId.keys)
        assertEquals(PreviewKind.COMING_SOON, byId.getValue("tt9200001").kind)
        // The favorite series appears as a coming-soon entry for its future season, 3.
        assertEquals(3, byId.getValue("tt9200001").season)
        assertEquals("sfTide00006", byId.getValue("tt9100006").youtubeVideoId)
    }

    @Test
    fun nothingUpcomingGivesTheEmptyMessage() = runBlocking {
        val library = LibraryState(favorites = listOf(saved("tt9100004", "movie", "Paper Crowns")))
        val result = PreviewClient().load(library, emptyList(), emptyList())
        // Paper Crowns has nothing upcoming, so the list is empty and the error carries the
        // message shown to the user.
        assertEquals(emptyList<PreviewVideo>(), result.videos)
        assertEquals("No upcoming trailers were found for your saved titles right now.", result.error)
    }
}
