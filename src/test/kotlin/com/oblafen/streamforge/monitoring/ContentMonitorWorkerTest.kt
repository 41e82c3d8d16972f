/*
 * Drives the content monitor through the device's enqueued-work runner and checks the system
 * notifications it posts. The test registers a profile, adds the stream add-on, saves one series
 * and one movie, and launches MainActivity. The first run only records what is released and
 * cached, so it posts nothing. Server calls then add a new episode for the series and a cached
 * source for the movie, and the second run posts exactly those two alerts. Finally, a library
 * refresh shows the new-episode count that clearing the badge removes.
 */
package com.oblafen.streamforge.monitoring

import androidx.test.core.app.ActivityScenario
import com.oblafen.streamforge.MainActivity
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.social.TestProfiles
import launcher.Device
import launcher.HostRunner
import launcher.serverCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class ContentMonitorWorkerTest {
    @Test
    fun savedTitlesGetNewEpisodeAndRdPlusAlertsOnceTheServerChanges() {
        val app = TestProfiles.app()
        TestProfiles.register(app, "mo")
        app.stremioClient.addAddon("https://stream-addon.example/manifest.json")
        // addAddon finishes asynchronously. This waits until the add-on's manifest URL is stored
        // in the "stremio_addons" preferences before any work runs.
        ServerSessions.waitUntil { app.getSharedPreferences("stremio_addons", 0).getStringSet("manifest_urls", null).orEmpty().any { "stream-addon" in it } }
        // The trailing null fields are left empty. The series id and the movie id must match the
        // ids the server calls below change.
        app.libraryManager.toggleFavorite(SavedTitle("tt9200002", "series", "Orbit Kitchen", null, null, null, null))
        app.libraryManager.toggleFavorite(SavedTitle("tt9100005", "movie", "Northbound", null, null, null, null))
        ActivityScenario.launch(MainActivity::class.java).use { screen ->
            screen.onActivity { Device.allowAskedPermissions(it) }
            // First sight of the saved titles only records what is out and cached.
            assertEquals(emptyList<String>(), Device.runEnqueuedWork(app).posted)
            // Both calls must return HTTP 200. The first adds a new release to the series'
            // metadata, and the second marks a source for the movie as cached on the add-on.
            assertEquals(200, serverCall("POST", "https://v3-cinemeta.strem.io/release/tt9200002").first)
            assertEquals(200, serverCall("POST", "https://stream-addon.example/cache/tt9100005").first)
            assertEquals(
                setOf("New episode available: Orbit Kitchen • S1 • E3 • Dry Dock", "RD+ source available: Northbound"),
                Device.runEnqueuedWork(app).posted.toSet(),
            )
            // Opening the series clears its new-episode badge.
            app.libraryManager.refresh()
            // The count is keyed as "type:id", here "series:tt9200002". Its value is 1, for the
            // single new episode E3 named in the alert above.
            assertEquals(1, app.libraryManager.state.value.newEpisodeCounts["series:tt9200002"])
            app.libraryManager.clearNewEpisodeBadge("tt9200002", "series")
            assertEquals(null, app.libraryManager.state.value.newEpisodeCounts["series:tt9200002"])
        }
    }
}
