/*
 * Tests CollectionShareSync, which keeps local collections in step with their shared cloud copies.
 * Two registered profiles share one app, and use() switches which one the library and client act
 * as. shareLocalCollection builds the owner's starting point: a local collection holding m1,
 * shared with the friend and linked to its cloud id and revision. The tests cover pushing a dirty
 * local edit, taking in an accepted invite and dropping it once the owner unshares, and retrying a
 * push after a revision conflict. The revision assertions count server writes, one per accepted
 * push.
 */
package com.oblafen.streamforge.social

import com.oblafen.streamforge.library.CollectionAccess
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.library.TitleCollection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class CollectionShareSyncTest {
    private val app = TestProfiles.app()
    private val library get() = app.libraryManager
    private lateinit var owner: TestProfile
    private lateinit var friend: TestProfile
    private lateinit var client: SocialClient
    private lateinit var sync: CollectionShareSync

    @Before
    fun setUp() {
        // register leaves each new account signed in, so registering the owner second leaves the
        // owner active after setUp.
        friend = TestProfiles.register(app, "fay")
        owner = TestProfiles.register(app, "olu")
        client = SocialClient(app)
        sync = CollectionShareSync(library, client)
    }

    /**
     * The fixed savedAt keeps titles built from the same id equal every time.
     */
    private fun title(id: String) = SavedTitle(id, "movie", "Title $id", null, null, null, null, savedAt = 1_700_000_000_000)

    /**
     * single throws if the library does not hold exactly one collection with this id.
     */
    private fun local(id: String): TitleCollection = library.state.value.collections.single { it.id == id }

    /** As the owner: a local collection with one title, shared with the friend and linked to its cloud copy. */
    private fun shareLocalCollection(collaborate: Boolean): Pair<String, SharedCollectionDocument> = runBlocking {
        owner.use()
        val id = library.createCollection("Weekend")!!
        library.toggleInCollection(id, title("m1"))
        // The share is made with the local collection's current items. The !! fails the test if
        // the server returned no document.
        val shared = client.shareCollection(owner.id, id, "Weekend", local(id).items, friend.id, collaborate).value!!
        // Linking stores the cloud id and revision. Later refreshes compare the local copy against
        // that revision.
        library.attachCloudCollection(id, shared.id, shared.revision)
        id to shared
    }

    @Test
    fun refreshPushesLocalEditOfSharedCollection() = runBlocking {
        val (id, shared) = shareLocalCollection(collaborate = false)
        // Adding m2 marks the local collection dirty until a refresh pushes it.
        library.toggleInCollection(id, title("m2"))
        assertTrue(local(id).dirty)
        assertNull(sync.refresh(owner.id))
        // After the refresh, the collection is clean and its revision is exactly one above the
        // shared one, for the single push. For example, revision 1 becomes 2.
        assertEquals(false to shared.revision + 1, local(id).dirty to local(id).cloudRevision)
        val server = client.loadSharedCollections(owner.id).value!!.single()
        assertEquals(setOf("m1", "m2"), server.items.map { it.id }.toSet())
    }

    @Test
    fun acceptedInviteIsMergedAndDroppedOnceUnshared() = runBlocking {
        val (_, shared) = shareLocalCollection(collaborate = true)
        friend.use()
        val invite = client.loadCollectionInvites(friend.id).value!!.single()
        assertNull(sync.acceptInvite(friend.id, invite.id))
        // The accepted copy is found by its cloud id. It is a collaborator copy because the share
        // was made with collaborate set to true, and it holds m1.
        val received = library.state.value.collections.single { it.cloudId == shared.id }
        assertEquals(CollectionAccess.COLLABORATOR to listOf("m1"), received.access to received.items.map { it.id })
        owner.use()
        // The owner leaving returns "unshared", ending the share. The friend's next refresh then
        // removes the local copy.
        assertEquals("unshared", client.leaveSharedCollection(owner.id, shared.id).value)
        friend.use()
        assertNull(sync.refresh(friend.id))
        assertTrue(library.state.value.collections.none { it.cloudId == shared.id })
    }

    @Test
    fun refreshRetriesAgainstServerRevisionAfterConflict() = runBlocking {
        val (id, shared) = shareLocalCollection(collaborate = true)
        friend.use()
        client.respondCollectionInvite(friend.id, client.loadCollectionInvites(friend.id).value!!.single().id, true)
        // The friend writes f1 against the original revision, which raises the server revision by
        // one. That leaves the owner's linked revision stale before its own edit.
        client.pushSharedCollection(friend.id, shared.id, "Weekend", listOf(title("f1")), shared.revision)
        owner.use()
        library.toggleInCollection(id, title("m2"))
        assertNull(sync.refresh(owner.id))
        // The revision ends two above the original: the friend's write plus the owner's retried
        // push. The server then holds the owner's items m1 and m2, not f1.
        assertEquals(false to shared.revision + 2, local(id).dirty to local(id).cloudRevision)
        val server = client.loadSharedCollections(owner.id).value!!.single()
        assertEquals(setOf("m1", "m2"), server.items.map { it.id }.toSet())
    }
}
