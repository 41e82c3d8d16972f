/*
 * Tests PluginSyncManager, which uploads and downloads the signed-in account's add-on manifest
 * URLs. With a session, it waits for the default add-on list, adds the stream add-on, and expects
 * upload and download to return both URLs. Without a sign-in step, both calls succeed and return
 * empty lists.
 */
package com.oblafen.streamforge.stremio

import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.ServerSessions.waitUntil
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class PluginSyncManagerTest {
    private val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()
    private val streamAddon = "https://stream-addon.example/manifest.json"

    @Before
    fun setUp() = StubServer.ensureStarted()

    @Test
    fun uploadedAddonsComeBackForTheSignedInProfile() = runBlocking {
        ServerSessions.signInNew("plugins")
        val stremio = StremioClient(app)
        // Waits for the initial add-on load, then waits again until the added add-on appears in
        // state.
        waitUntil({ stremio.state.value }) { stremio.state.value.addons.isNotEmpty() }
        stremio.addAddon(streamAddon)
        waitUntil({ stremio.state.value }) { stremio.state.value.addons.any { it.manifestUrl == streamAddon } }

        val sync = PluginSyncManager(app)
        val expected = setOf("https://v3-cinemeta.strem.io/manifest.json", streamAddon)
        // Results are compared as sets, so their order is not checked. The expected set is the
        // default metadata add-on plus the added stream add-on.
        assertEquals(expected, sync.uploadLocalPlugins().getOrThrow().toSet())
        assertEquals(expected, sync.downloadRemotePlugins().getOrThrow().toSet())
    }

    @Test
    fun signedOutSyncDoesNothing() = runBlocking {
        val sync = PluginSyncManager(app)
        // getOrThrow must not throw here: the signed-out case is a successful empty result, not a
        // failure.
        assertEquals(emptyList<String>(), sync.uploadLocalPlugins().getOrThrow())
        assertEquals(emptyList<String>(), sync.downloadRemotePlugins().getOrThrow())
    }
}
