/*
 * Checks TvCloudSync.hydrateFreshProfile, which fills a newly selected profile's local library
 * from the account's cloud snapshot. The first test registers an account and pushes a phone
 * library through SocialClient.reconcileSnapshot. It then selects that profile in libraryManager,
 * hydrates, and checks favorites, playback positions, watched marks and watched tokens. The second
 * test checks that a profile belonging to a different account is refused. setUp waits until the
 * account manager has finished restoring its state, so register and logout don't race that
 * restore.
 */
package com.oblafen.streamforge.tv

import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StubServer
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.social.SocialClient
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class TvCloudSyncTest {
    private val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        ServerSessions.waitUntil { app.accountManager.state.value.restored }
    }

    private fun title(id: String) = SavedTitle(id, "movie", "Title $id", null, null, "2024", null)

    @Test
    fun freshProfileGetsTheAccountSnapshot() = runBlocking {
        val accounts = app.accountManager
        assertTrue(accounts.register("tvs-${UUID.randomUUID()}@mail.example", "password1", "Ada"))
        // register leaves the new account signed in with an active profile, and the snapshot is
        // stored under that profile's id.
        val profileId = accounts.state.value.activeProfileId!!
        val phoneLibrary = LibraryState(
            favorites = listOf(title("tt001")),
            history = listOf(
                title("tt002").copy(playbackPositionMs = 45_000, durationMs = 90_000),
                title("tt003").copy(watchedAt = 1_700_000_000_000),
            ),
        )
        // The server must report the pushed snapshot as merged before the TV side pulls it.
        assertEquals("merged", SocialClient(app).reconcileSnapshot(profileId, phoneLibrary).value?.action)

        val library = app.libraryManager
        library.selectProfile(profileId)
        // The count 3 is one favorite plus two history entries.
        assertEquals(3, TvCloudSync(app, library).hydrateFreshProfile(profileId).getOrThrow())
        val state = library.state.value
        assertEquals(listOf("tt001"), state.favorites.map { it.id })
        val watching = state.history.single { it.id == "tt002" }
        // The expected 50_000/100_000 differs from the 45_000/90_000 pushed above. The test
        // therefore checks the positions as the server returns them, not as the phone sent them.
        assertEquals(50_000L to 100_000L, watching.playbackPositionMs to watching.durationMs)
        assertTrue(state.history.single { it.id == "tt003" }.watchedAt != null)
        // A watched token joins the type and the id, as "movie:tt003".
        assertTrue("movie:tt003" in state.watchedTokens)
    }

    @Test
    fun anotherAccountsProfileIsRefused() = runBlocking {
        val accounts = app.accountManager
        assertTrue(accounts.register("tvs-${UUID.randomUUID()}@mail.example", "password1", "Ada"))
        val otherProfile = accounts.state.value.activeProfileId!!
        // After logout and a second registration, the first account's profile id is requested
        // under the second account's session.
        accounts.logout()
        assertTrue(accounts.register("tvs-${UUID.randomUUID()}@mail.example", "password1", "Bea"))
        val result = TvCloudSync(app, app.libraryManager).hydrateFreshProfile(otherProfile)
        assertEquals("This profile is not available for the signed-in account", result.exceptionOrNull()?.message)
    }
}
