/*
 * Tests progress sync between the local library and the account server. setUp registers a fresh
 * account and keeps its active profile id. LibrarySyncClient pushes and pulls continue-watching
 * rows directly. AccountLibrarySync.sync pulls remote progress into LibraryManager for the given
 * profile, brings in the account snapshot and pushes local history. mergeFromAccount is also
 * called on its own afterwards.
 */
package com.oblafen.streamforge.library

import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StubServer
import com.oblafen.streamforge.social.SocialClient
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class AccountLibrarySyncTest {
    private val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()
    private lateinit var profileId: String

    @Before
    fun setUp() = runBlocking {
        StubServer.ensureStarted()
        ServerSessions.waitUntil { app.accountManager.state.value.restored }
        assertTrue(app.accountManager.register("lib-${UUID.randomUUID()}@mail.example", "password1", "Ada"))
        profileId = app.accountManager.state.value.activeProfileId!!
    }

    /**
     * Builds a bare title with only an id, a type and a generated name. The tests copy it to add
     * progress.
     */
    private fun title(id: String, type: String = "movie") = SavedTitle(id, type, "Title $id", null, null, null, null)

    @Test
    fun progressIsPushedPulledAndRemoved() = runBlocking {
        val progress = LibrarySyncClient(app)
        val episode = title("tt100", "series").copy(
            videoId = "tt100:1:2", videoTitle = "Second", season = 1, episode = 2,
            playbackPositionMs = 61_000, durationMs = 1_200_000, savedAt = 1_700_000_000_000,
        )
        assertTrue(progress.pushProgress(profileId, listOf(episode)))
        // The pulled row must equal the pushed one field by field, including videoId, season,
        // episode and savedAt.
        assertEquals(listOf(episode), progress.pullProgress(profileId))

        // Only continue-watching tombstones are synced; others alone send nothing.
        val removedAt = episode.savedAt + 1
        assertFalse(progress.pushProgress(profileId, emptyList(), listOf(LibraryTombstone("favorite", "series", "tt100", null, removedAt))))
        // removedAt is one millisecond after savedAt, so the tombstone is newer than the progress
        // it removes. After it is pushed, the pull comes back empty.
        val tombstone = LibraryTombstone("continue_watching", "series", "tt100", "tt100:1:2", removedAt)
        assertTrue(progress.pushProgress(profileId, emptyList(), listOf(tombstone)))
        assertEquals(emptyList<SavedTitle>(), progress.pullProgress(profileId))
    }

    @Test
    fun syncPullsRemoteProgressMergesTheSnapshotAndPushesLocalHistory() = runBlocking {
        val library = app.libraryManager
        library.selectProfile(profileId)
        library.savePlaybackProgress(title("tt201"), 40_000, 100_000)
        // Another device's progress and favourite.
        val remote = title("tt202").copy(playbackPositionMs = 60_000, durationMs = 100_000)
        assertTrue(LibrarySyncClient(app).pushProgress(profileId, listOf(remote)))
        // Creates a server snapshot that holds only the favourite tt203, and the server answers
        // with the action "merged".
        assertEquals("merged", SocialClient(app).reconcileSnapshot(profileId, LibraryState(favorites = listOf(title("tt203")))).value?.action)

        // With this setup sync returns 1. Afterwards history holds local tt201 and remote tt202,
        // and favourites hold tt203 from the snapshot.
        assertEquals(1, AccountLibrarySync(app, library).sync(profileId).getOrThrow())
        val state = library.state.value
        assertEquals(setOf("tt201", "tt202"), state.history.map { it.id }.toSet())
        assertEquals(listOf("tt203"), state.favorites.map { it.id })
        // The server now holds this device's progress and every row in the account snapshot.
        assertEquals(setOf("tt201", "tt202"), LibrarySyncClient(app).pullProgress(profileId).map { it.id }.toSet())
        // mergeFromAccount, run afterwards, returns 3 with this setup.
        assertEquals(3, AccountLibrarySync(app, library).mergeFromAccount(profileId).getOrThrow())
    }

    @Test
    fun syncWritesPulledProgressIntoTheSyncedProfileNotTheActiveOne() = runBlocking {
        val library = app.libraryManager
        // The active profile differs from the synced one, so pulled rows must go to profileId and
        // not to the library currently shown.
        library.selectProfile("another-profile")
        val remote = title("tt301").copy(playbackPositionMs = 50_000, durationMs = 100_000)
        assertTrue(LibrarySyncClient(app).pushProgress(profileId, listOf(remote)))

        AccountLibrarySync(app, library).sync(profileId).getOrThrow()
        // History for the other profile stays empty, and switching to profileId shows tt301.
        assertEquals(emptyList<String>(), library.state.value.history.map { it.id })
        library.selectProfile(profileId)
        assertEquals(listOf("tt301"), library.state.value.history.map { it.id })
    }
}
