/*
 * Tests StremioClient against the stub server's add-on endpoints, reading the state flow's current
 * value. setUp creates the client and waits until the home movies are loaded. Because every load
 * runs asynchronously, each step waits on state before asserting. The tests cover home rows,
 * catalog paging, search, movie and series details with streams and subtitles, URL validation, and
 * the statuses shown when no usable stream add-on exists.
 */
package com.oblafen.streamforge.stremio

import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.ServerSessions.waitUntil
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class StremioClientTest {
    private lateinit var client: StremioClient
    /**
     * This is a getter, so every read returns the latest snapshot.
     */
    private val state get() = client.state.value

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        client = StremioClient(ApplicationProvider.getApplicationContext<StreamForgeApp>())
        // Tests start only after the home movies are present and loading has stopped.
        waitUntil({ state }) { state.homeMovies.isNotEmpty() && !state.isLoading }
    }

    private fun addStreamAddon(): StremioAddon {
        client.addAddon("https://stream-addon.example/manifest.json")
        // Two add-ons means the default metadata add-on plus the stream add-on.
        waitUntil({ state }) { state.addons.size == 2 && !state.isLoading }
        return state.addons.single { it.manifestUrl == "https://stream-addon.example/manifest.json" }
    }

    /**
     * A minimal meta item whose name is just its id.
     */
    private fun movie(id: String) = StremioMetaItem(id = id, type = "movie", name = id)

    @Test
    fun startupLoadsTheMetadataAddonsHomeRows() {
        assertEquals(listOf("Cinemeta"), state.addons.map { it.name })
        assertEquals(5, state.homeMovies.size)
        assertEquals(setOf("Quiet Valley", "Orbit Kitchen"), state.homeSeries.map { it.name }.toSet())
    }

    @Test
    fun catalogPagesUntilAnEmptyPage() {
        val cinemeta = state.addons.single()
        // The first movie catalog returns 5 items on its first page and 1 more on the second, and
        // more pages are still possible after that. The third page is empty, which ends paging.
        // The list keeps 6 distinct ids, with no repeats.
        client.loadCatalog(cinemeta, cinemeta.catalogs.first { it.type == "movie" })
        waitUntil({ state }) { state.catalogItems.size == 5 && !state.isLoading }
        client.loadMoreCatalog()
        waitUntil({ state }) { state.catalogItems.size == 6 && !state.isLoading }
        assertTrue(state.catalogHasMore)
        client.loadMoreCatalog()
        waitUntil({ state }) { !state.catalogHasMore && !state.isLoading }
        assertEquals(6, state.catalogItems.map { it.id }.distinct().size)
    }

    @Test
    fun searchFindsTitlesByName() {
        client.search("harbor")
        waitUntil({ state }) { state.searchQuery == "harbor" && !state.isLoading }
        assertEquals(listOf("tt9100001"), state.searchResults.map { it.id })
    }

    @Test
    fun movieDetailsListDirectAndMagnetStreamsAndSubtitlesFromTheAddedAddon() {
        addStreamAddon()
        client.loadDetails(movie("tt9100001"))
        waitUntil({ state }) { state.streams.size == 3 && state.subtitles.isNotEmpty() && !state.isLoading }
        assertEquals("Harbor Lights", state.selectedDetails?.item?.name)
        // Two direct streams point at the stream add-on's media paths. The single magnet is built
        // from its infoHash with "so=0" and tracker parameters.
        assertEquals(2, state.streams.count { it.isDirect && it.playableInput!!.startsWith("https://stream-addon.example/media/") })
        val magnet = state.streams.single { it.isMagnet }
        // The magnet input doubles as the failure message, so a mismatch shows the actual value.
        assertTrue(magnet.playableInput, magnet.playableInput!!.startsWith("magnet:?xt=urn:btih:${magnet.infoHash}&so=0&tr="))
        assertEquals(setOf("eng"), state.subtitles.map { it.language }.toSet())
        assertEquals(2, state.subtitles.size)
    }

    @Test
    fun seriesWaitsForAnEpisodeThenListsItsStreams() {
        addStreamAddon()
        client.loadDetails(StremioMetaItem(id = "tt9200001", type = "series", name = "Quiet Valley"))
        // A series' details load its episode list but no streams. The status asks for an episode
        // until one is chosen.
        waitUntil({ state }) { state.selectedDetails?.videos?.isNotEmpty() == true && !state.isLoading }
        assertEquals("Choose an episode", state.status)
        assertTrue(state.streams.isEmpty())
        val episode = state.selectedDetails!!.videos.first { it.season == 2 && it.episode == 1 }
        client.selectEpisode(episode)
        waitUntil({ state }) { state.streams.size == 2 && state.subtitles.size == 2 }
        assertEquals(episode, state.selectedVideo)
        // Stream inputs carry the URL-encoded episode id, "tt9200001:2:1" encoded as
        // "tt9200001%3A2%3A1".
        assertTrue(state.streams.all { it.playableInput!!.contains("tt9200001%3A2%3A1") })
    }

    @Test
    fun streamsExplainAMissingOrPausedStreamAddonAndAnInvalidUrlIsRefused() {
        // A non-HTTPS URL is refused at once, with an error in state.
        client.addAddon("http://stream-addon.example/manifest.json")
        assertEquals("Enter a valid HTTPS add-on URL.", state.error)

        client.loadDetails(movie("tt9100002"))
        // With only the metadata add-on installed, details report that no stream add-on is
        // available.
        waitUntil({ state }) { state.status == "No compatible stream add-on is installed" }

        // Once the stream add-on is added and then paused, loading details gives the paused
        // status, leaves no streams, and stops loading.
        client.setAddonPaused(addStreamAddon(), paused = true)
        client.loadDetails(movie("tt9100002"))
        waitUntil({ state }) { state.status == "All stream add-ons are paused" }
        assertFalse(state.isLoading)
        assertTrue(state.streams.isEmpty())
    }
}
