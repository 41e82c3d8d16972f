/*
 * Drives TvActivity from a chosen stream through to playback and back, and through the TV Settings
 * screens, using TvScreenSetup's helpers. Most tests start signed in as the viewer account, open
 * Harbor Lights from Discover and wait for its stream list. From there, play() scrolls to a source
 * and taps it. The playback tests read the player stage's text (Subtitles, the clock, the
 * preparing screen's Cancel) and then check streamPlaybackEngine and libraryManager. The Settings
 * tests cover installing an add-on, downloading an update and logging out.
 */
package com.oblafen.streamforge.tv

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.TvActivity
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.PluginSyncManager
import kotlinx.coroutines.runBlocking
import launcher.HostRunner
import launcher.serverCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What follows a chosen stream on the TV (preparing, the player stage, its diagnostics) and TV Settings. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvPlaybackTest : TvScreenSetup() {
    /**
     * Carries the catalog's id for Harbor Lights, so progress saved with it is found again by
     * history().
     */
    private val harborLights = SavedTitle("tt9100001", "movie", "Harbor Lights", null, null, "2021", null)

    private fun openHarborLights() {
        tap("Discover")
        waitFor("Harbor Lights")
        tap("Harbor Lights")
        // Example 1080p is a source in the stream list, so seeing it means the details screen has
        // loaded its streams.
        waitFor("Example 1080p")
    }

    private fun play(source: String) {
        scrollTo(source)
        tap(source)
    }

    private fun back(scenario: ActivityScenario<TvActivity>) =
        scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }

    private fun history() = app.libraryManager.state.value.history.firstOrNull { it.id == harborLights.id }

    @Test
    fun anHttpStreamPlaysFromItsResumePositionAndClosingSavesTheProgress() {
        signedIn().use { scenario ->
            app.libraryManager.savePlaybackProgress(harborLights, 40_000L, 600_000L)
            openHarborLights()
            play("Example 720p")
            waitFor("Subtitles")
            compose.waitUntil(10_000) { has("00:41") || has("00:42") }
            back(scenario)
            waitFor("Example 1080p")
            // Closing the player must have saved a position past the 40 s it resumed from.
            assertTrue(history()!!.playbackPositionMs > 40_000L)
        }
    }

    @Test
    fun aMagnetPreparesThroughTheTorrentServiceThenPlays() {
        signedIn().use {
            openHarborLights()
            play("Example torrent")
            // The preparing screen, whichever status the engine has reached by now.
            compose.waitUntil(60_000) { has("Cancel") }
            waitFor("Subtitles")
            // A torrent plays through a local HTTP address on 127.0.0.1.
            assertTrue(app.streamPlaybackEngine.state.value.streamUrl!!.startsWith("http://127.0.0.1:"))
        }
    }

    @Test
    fun cancelWhilePreparingLeavesThePlayerForTheDetails() {
        signedIn().use {
            openHarborLights()
            play("Example torrent")
            // The preparing screen, whichever status the engine has reached by now.
            compose.waitUntil(60_000) { has("Cancel") }
            button("Cancel").performClick()
            waitFor("Example 1080p")
            // Cancelling clears the engine's stream URL as well as leaving the player.
            assertEquals(null, app.streamPlaybackEngine.state.value.streamUrl)
        }
    }

    @Test
    fun anExpiredLinkFailsWithADiagnosticIdTheOwnerSeesAndRetryPlaysOnceItWorks() {
        signedIn().use {
            openHarborLights()
            // Marks this title's links as expired on the stub add-on. The DELETE in finally lifts
            // the mark even if a wait fails.
            serverCall("POST", "https://stream-addon.example/expire/${harborLights.id}")
            try {
                play("Example 720p")
                // The probe's 404 is fatal: the stage names the expired link without loading it.
                waitFor("This stream link expired or was not found")
                waitFor("Diagnostic ID")
            } finally {
                serverCall("DELETE", "https://stream-addon.example/expire/${harborLights.id}")
            }
            // Reads the id from the stage's "Diagnostic ID: " line.
            val id = texts().first { it.startsWith("Diagnostic ID: ") }.removePrefix("Diagnostic ID: ")
            val owner = JSONObject().put("email", ServerSessions.OWNER_EMAIL).put("password", ServerSessions.OWNER_PASSWORD)
            // Logs in as the owner, and registers the owner account first whenever the login does
            // not return 200.
            val (_, session) = serverCall("POST", "https://account-api.example/auth/login", body = owner).takeIf { it.first == 200 }
                ?: serverCall("POST", "https://account-api.example/auth/register", body = owner.put("displayName", "Owner"))
            // With the owner's token, the monitor's problem list is read; it must contain the id
            // the stage showed.
            val problems = serverCall("GET", "https://streamforge-monitor.example/admin/diagnostic-problems", JSONObject(session).getString("token")).second
            assertTrue(problems, problems.contains(id))
            // The expiry was lifted in finally, so Retry now gets a working link.
            tap("Retry")
            waitFor("Subtitles")
        }
    }

    @Test
    fun anAddonInstalledInSettingsIsSavedToTheAccountsPluginSync() {
        // A new account opens on the For You screen that has no taste signals yet, hence the wait
        // for "Build your recommendations".
        ServerSessions.signInNew("tvaddons")
        launch().use {
            waitFor("Build your recommendations")
            tap("Settings")
            waitFor("Add-on manifest URL")
            compose.onNode(hasSetTextAction()).performTextInput("https://stream-addon.example/manifest.json")
            tap("Install add-on")
            waitFor("Plugin added and saved to your account")
            // Reads the account's plugin list from the server itself, to confirm the installed
            // manifest was synced.
            val remote = runBlocking { PluginSyncManager(app).downloadRemotePlugins() }.getOrThrow()
            assertTrue(remote.toString(), remote.contains("https://stream-addon.example/manifest.json"))
        }
    }

    @Test
    fun anUpdateFoundInSettingsIsDownloadedAndOfferedForInstall() {
        signedIn().use {
            tap("Settings")
            tap("Updates")
            tap("Check for updates")
            waitFor("Download")
            tap("Download")
            // Waits up to 30 s for a clickable Install, which stands for the finished download.
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("Install") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            tap("Install")
            val next = shadowOf(app).nextStartedActivity
            // Either an ACTION_VIEW start or the unknown-app-sources settings screen counts as
            // offering the install.
            assertTrue(next.toString(), next.action in setOf(Intent.ACTION_VIEW, android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
        }
    }

    @Test
    fun loggingOutInSettingsReturnsToTheQrSignIn() {
        signedIn().use {
            tap("Settings")
            waitFor("Account")
            tap("Account")
            tap("Logout")
            // "Code" is the label of the code sign-in screen.
            waitFor("Code")
            assertTrue(!app.accountManager.state.value.signedIn)
        }
    }
}
