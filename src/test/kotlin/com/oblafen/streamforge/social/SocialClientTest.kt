/*
 * Exercises SocialClient between two fresh profiles, a and b, on the stub server. Every call names
 * the acting profile id, and use() switches the stored token and selected profile before acting as
 * the other profile. Most calls return a wrapper whose value or error the tests read. The tests
 * cover following, friend requests, search visibility, privacy-filtered profiles, library snapshot
 * reconciling with removal tombstones, notification delivery and read marks, and shared collection
 * invites, roles, edits and leaving.
 */
package com.oblafen.streamforge.social

import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.LibraryTombstone
import com.oblafen.streamforge.library.SavedTitle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class SocialClientTest {
    private val app = TestProfiles.app()
    private lateinit var a: TestProfile
    private lateinit var b: TestProfile
    private lateinit var client: SocialClient

    @Before
    fun setUp() {
        a = TestProfiles.register(app, "ann")
        b = TestProfiles.register(app, "bob")
        client = SocialClient(app)
    }

    /**
     * The fixed savedAt, well in the past, matters for the tombstone test: a removal stamped with
     * the current time is newer than these titles.
     */
    private fun title(id: String) = SavedTitle(id, "movie", "Title $id", null, null, "2020", null, savedAt = 1_700_000_000_000)

    @Test
    fun followShowsOnBothDashboardsAndUnfollowRemovesIt() = runBlocking {
        a.use()
        // follow returns the resulting follow state: true after following here, and false after
        // unfollowing below.
        assertEquals(true, client.follow(a.id, b.id, true).value)
        assertEquals(listOf(b.id), client.loadDashboard(a.id).following.map { it.id })
        b.use()
        val bDash = client.loadDashboard(b.id)
        assertEquals(b.id, bDash.profile?.id)
        // b's dashboard shows b's own profile, one follower, and no error.
        assertEquals(1, bDash.counts.followers)
        assertNull(bDash.error)
        a.use()
        assertEquals(false, client.follow(a.id, b.id, false).value)
        assertTrue(client.loadDashboard(a.id).following.isEmpty())
    }

    @Test
    fun friendRequestCanBeDeclinedThenAccepted() = runBlocking {
        a.use()
        assertEquals("pending", client.sendFriendRequest(a.id, b.id).value)
        b.use()
        // b sees a's pending request, carrying a's profile id.
        val first = client.loadDashboard(b.id).requests.single()
        assertEquals(a.id, first.profileId)
        // Declining leaves no request and no friendship, so a can send again. That creates a
        // second request, which b accepts.
        assertEquals("declined", client.respondFriendRequest(b.id, first.id, false).value)
        assertTrue(client.loadDashboard(b.id).let { it.requests.isEmpty() && it.friends.isEmpty() })
        a.use()
        assertEquals("pending", client.sendFriendRequest(a.id, b.id).value)
        b.use()
        val second = client.loadDashboard(b.id).requests.single()
        assertEquals("accepted", client.respondFriendRequest(b.id, second.id, true).value)
        assertEquals(listOf(a.id), client.loadDashboard(b.id).friends.map { it.id })
        // b's favourite is uploaded through a snapshot, so it can reach a's feed as a friend's
        // item.
        client.reconcileSnapshot(b.id, LibraryState(favorites = listOf(title("tt-shared"))))
        a.use()
        val aDash = client.loadDashboard(a.id)
        assertEquals(1, aDash.counts.friends)
        // A friend's favourite (friends-only by default) reaches the feed with its author.
        assertEquals(listOf("tt-shared" to b.id), aDash.feed.map { it.mediaId to it.profileId })
    }

    @Test
    fun searchFindsOnlyDiscoverableProfiles() = runBlocking {
        a.use()
        // The search by b's name finds only b while b is discoverable. Once b turns
        // discoverability off, the same search returns an empty list, not null.
        assertEquals(listOf(b.id), client.search(a.id, b.name).value?.map { it.id })
        b.use()
        // updatePrivacy returns the resulting settings, here with discoverable turned off.
        assertEquals(false, client.updatePrivacy(b.id, SocialPrivacy(discoverable = false)).value?.discoverable)
        a.use()
        assertEquals(emptyList<String>(), client.search(a.id, b.name).value?.map { it.id })
    }

    @Test
    fun profileViewHonoursPrivacyUpdate() = runBlocking {
        b.use()
        // A first snapshot holding one favourite is merged into the server copy.
        val sync = client.reconcileSnapshot(b.id, LibraryState(favorites = listOf(title("tt-fav"))))
        assertEquals("merged", sync.value?.action)
        a.use()
        // Favourites default to "friends" privacy. a is not b's friend here, so the profile comes
        // back with no items.
        val hidden = client.loadProfile(a.id, b.id).value!!
        assertEquals("friends", hidden.privacy.favorites)
        assertTrue(hidden.items.isEmpty())
        b.use()
        // The update sets favourites to "public" and history to "friends". After it, a sees b's
        // favourite, attributed to b.
        val updated = client.updatePrivacy(b.id, SocialPrivacy(favorites = "public", history = "friends")).value!!
        assertEquals("public", updated.favorites)
        assertEquals("friends", updated.history)
        a.use()
        val shown = client.loadProfile(a.id, b.id).value!!
        assertEquals("public", shown.privacy.favorites)
        assertEquals(listOf("tt-fav"), shown.items.map { it.mediaId })
        assertEquals(b.id, shown.items.single().profileId)
    }

    @Test
    fun snapshotReconcileMergesThenAppliesNewerRemoval() = runBlocking {
        a.use()
        val library = LibraryState(favorites = listOf(title("m1")), liked = listOf(title("m2")))
        val merged = client.reconcileSnapshot(a.id, library).value!!
        // One favourite and one liked title give a server count of 2.
        assertEquals("merged" to 2, merged.action to merged.serverCount)
        // The tombstone's removedAt is the current time, later than m1's fixed savedAt. The
        // removal therefore applies, and the count drops to 1.
        val removal = LibraryTombstone("favorite", "movie", "m1", removedAt = System.currentTimeMillis())
        val removed = client.reconcileSnapshot(a.id, LibraryState(libraryTombstones = listOf(removal))).value!!
        assertEquals("merged" to 1, removed.action to removed.serverCount)
        // An empty snapshot changes nothing and reports "skipped".
        assertEquals("skipped", client.reconcileSnapshot(a.id, LibraryState()).value?.action)
    }

    @Test
    fun notificationsListMarkDeliveredAndRead() = runBlocking {
        a.use()
        client.follow(a.id, b.id, true)
        b.use()
        // a's follow leaves b one undelivered notification of kind "follow", with a as the actor.
        val note = client.loadNotifications(b.id, undeliveredOnly = true).value!!.single()
        assertEquals("follow" to a.id, note.kind to note.actorProfileId)
        // Both mark calls return how many notifications they changed, 1 each. Once delivered, the
        // notification leaves the undelivered list. After being marked read, it is still returned
        // by the unfiltered list.
        assertEquals(1, client.markNotificationsDelivered(b.id, listOf(note.id)).value)
        assertEquals(emptyList<SocialNotification>(), client.loadNotifications(b.id, undeliveredOnly = true).value)
        assertEquals(1, client.markNotificationsRead(b.id, listOf(note.id)).value)
        assertEquals(listOf(note.id), client.loadNotifications(b.id).value?.map { it.id })
    }

    @Test
    fun sharedCollectionInviteAcceptRoleEditAndLeave() = runBlocking {
        a.use()
        // A share with collaborate set to false gives the invitee viewer access once the invite is
        // accepted.
        val shared = client.shareCollection(a.id, "col_1", "Picks", listOf(title("m1")), b.id, collaborate = false).value!!
        b.use()
        val invite = client.loadCollectionInvites(b.id).value!!.single()
        assertEquals(Triple(shared.id, "Picks", false), Triple(invite.documentId, invite.collectionName, invite.collaborate))
        val doc = client.respondCollectionInvite(b.id, invite.id, true).value!!
        assertEquals(com.oblafen.streamforge.library.CollectionAccess.VIEWER, doc.access)
        assertEquals(listOf("m1"), doc.items.map { it.id })
        // A viewer may not write; the owner makes them a collaborator, then the write lands.
        assertEquals("You can only view this collection", client.pushSharedCollection(b.id, doc.id, "Picks", listOf(title("m2")), doc.revision).error)
        a.use()
        // The members are listed with their roles: the owner first, then the viewer.
        assertEquals(listOf("owner", "viewer"), client.loadCollectionPeople(a.id, doc.id).value?.members?.map { it.role })
        assertEquals("updated", client.setCollectionMemberRole(a.id, doc.id, b.id, "collaborator").value)
        b.use()
        // After the promotion, the same stale-free revision is accepted. The revision rises by
        // one, and the items are replaced by m2 alone.
        val pushed = client.pushSharedCollection(b.id, doc.id, "Picks", listOf(title("m2")), doc.revision).value!!
        assertEquals(doc.revision + 1 to listOf("m2"), pushed.revision to pushed.items.map { it.id })
        // b leaving returns "left" and empties b's shared list, while a still holds the document
        // with m2.
        assertEquals("left", client.leaveSharedCollection(b.id, doc.id).value)
        assertEquals(emptyList<String>(), client.loadSharedCollections(b.id).value?.map { it.id })
        a.use()
        assertEquals(listOf("m2"), client.loadSharedCollections(a.id).value?.single()?.items?.map { it.id })
    }

    @Test
    fun declinedCollectionInviteIsGone() = runBlocking {
        a.use()
        client.shareCollection(a.id, "col_2", "Later", listOf(title("m3")), b.id, collaborate = true)
        b.use()
        val invite = client.loadCollectionInvites(b.id).value!!.single()
        assertTrue(invite.collaborate)
        // Declining returns neither a value nor an error. Afterwards b has no invites and no
        // shared collections.
        val declined = client.respondCollectionInvite(b.id, invite.id, false)
        assertEquals(null to null, declined.value to declined.error)
        assertEquals(emptyList<CollectionInvite>(), client.loadCollectionInvites(b.id).value)
        assertEquals(emptyList<SharedCollectionDocument>(), client.loadSharedCollections(b.id).value)
    }
}
