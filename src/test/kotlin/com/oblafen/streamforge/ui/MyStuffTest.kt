/*
 * Drives MainActivity's My Stuff tab on a phone-sized screen. It covers the saved titles' sort and
 * type filter, collections being made, reordered and shared, and invites from a second account
 * (SecondPhone) arriving as a banner or on Lists. It also covers share links and offline
 * downloads. Each test signs in a new account, then launch() opens the activity, optionally on a
 * deep link, and waits until the library has switched to the signed-in profile before running the
 * steps. Every wait goes through until(), which idles the main looper on each check. Clicks skip
 * nodes of zero width, and order in a row is compared by each node's left edge.
 */
package com.oblafen.streamforge.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.MainActivity
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import com.oblafen.streamforge.downloads.DownloadStatus
import com.oblafen.streamforge.downloads.OfflineDownloadManager
import com.oblafen.streamforge.library.CollectionAccess
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.social.SocialClient
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import launcher.HostRunner
import launcher.SecondPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** My Stuff, its collections and the social banner, as MainActivity shows them, against the replacement server. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w400dp-h800dp-port")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class MyStuffTest {
    @get:Rule
    val compose = createEmptyComposeRule(launcher.Device.mainThread)

    /**
     * A getter, so each use reads the current application context.
     */
    private val app: StreamForgeApp get() = ApplicationProvider.getApplicationContext()
    private val library get() = app.libraryManager

    @Before
    fun server() = StubServer.ensureStarted()

    /** Registers and signs in a new account; its profile's id. */
    private fun signIn(prefix: String): String {
        ServerSessions.signInNew(prefix)
        return app.accountManager.state.value.activeProfileId!!
    }

    /** Opens the phone screen (on [link]) and waits until it linked the signed-in account to the library. */
    private fun launch(link: String? = null, steps: () -> Unit) {
        // With a link, an ACTION_VIEW intent on that URI is sent to MainActivity.
        val intent = if (link == null) Intent(app, MainActivity::class.java) else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            // Until the library's active profile matches the account's, the steps could act on
            // another profile's library.
            until(15_000) { library.state.value.activeProfileId == app.accountManager.state.value.activeProfileId }
            steps()
        }
    }

    /**
     * Matches either text or content description, by substring.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = until(30_000) { shown(text) }
    /** Waits while the device's main thread runs what the screen posted to it. */
    private fun until(millis: Long, condition: () -> Boolean) = compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun click(matcher: SemanticsMatcher, index: Int = 0) = compose.onAllNodes(matcher).let { nodes ->
        nodes[nodes.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.width > 0f }[index].index].performClick()
    }
    private fun tap(text: String) = click(hasText(text) or hasContentDescription(text))
    private fun type(label: String, value: String) = compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextInput(value)
    private fun scrollRowTo(text: String) = compose.onAllNodes(hasScrollToNodeAction()).let { lists ->
        (0 until lists.fetchSemanticsNodes().size).first { runCatching { lists[it].performScrollToNode(hasText(text)) }.isSuccess }
    }
    /**
     * The left edge of the first node containing the text, used to compare order within a
     * horizontal row.
     */
    private fun left(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().first().boundsInRoot.left

    private fun title(id: String, type: String, name: String) = SavedTitle(id, type, name, null, null, null, null)

    @Test
    fun savedTitlesFollowTheChosenSortAndTypeFilter() {
        signIn("saved")
        launch {
            listOf(title("tt9100001", "movie", "Harbor Lights"), title("tt9200002", "series", "Orbit Kitchen"), title("tt9100003", "movie", "Signal Lost"))
                .forEach { library.toggleFavorite(it); Thread.sleep(5) }
            tap("My Stuff")
            tap("Saved")
            waitFor("Signal Lost")
            assertTrue(left("Signal Lost") < left("Orbit Kitchen") && left("Orbit Kitchen") < left("Harbor Lights"))
            scrollRowTo("Name A–Z")
            tap("Name A–Z")
            until(10_000) { left("Harbor Lights") < left("Orbit Kitchen") && left("Orbit Kitchen") < left("Signal Lost") }
            tap("Series")
            until(10_000) { !shown("Harbor Lights") }
            assertTrue(shown("Orbit Kitchen") && !shown("Signal Lost"))
            // The chosen sort and filter are kept in the library state as NAME_AZ and SERIES.
            assertEquals("NAME_AZ" to "SERIES", library.state.value.preferredSavedSort to library.state.value.preferredSavedTypeFilter)
        }
    }

    @Test
    fun aCollectionIsMadeReorderedAndSharedWithAnotherAccount() {
        // A random suffix keeps the friend's email unique on the server.
        val friend = SecondPhone("fay${UUID.randomUUID().toString().take(8)}@mail.example")
        signIn("lists")
        launch {
            tap("My Stuff")
            tap("Lists")
            // A blank name makes nothing.
            tap("Create")
            waitFor("Give the collection a name")
            assertTrue(library.state.value.collections.isEmpty())
            type("New collection name", "Weekend")
            tap("Create")
            type("New collection name", "Later")
            tap("Create")
            // The newest collection comes first, so Later sits before Weekend.
            until(10_000) { library.state.value.collections.map { it.name } == listOf("Later", "Weekend") }
            // index 1 is the second visible Move up button; afterwards Weekend is expected first.
            click(hasContentDescription("Move up"), index = 1)
            until(10_000) { library.state.value.collections.map { it.name } == listOf("Weekend", "Later") }
            val id = library.state.value.collections.first().id
            // Titles come in from a title's page; the newest is first.
            listOf(title("tt9100001", "movie", "Harbor Lights"), title("tt9100002", "movie", "The Glass Orchard"), title("tt9100003", "movie", "Signal Lost"))
                .forEach { library.toggleInCollection(id, it) }
            click(hasText("Weekend") and hasClickAction())
            waitFor("Reorder Signal Lost")
            val first = compose.onAllNodes(hasContentDescription("Reorder Signal Lost")).fetchSemanticsNodes().single().boundsInRoot
            val second = compose.onAllNodes(hasContentDescription("Reorder The Glass Orchard")).fetchSemanticsNodes().single().boundsInRoot
            compose.onAllNodes(hasContentDescription("Reorder Signal Lost"))[0].performTouchInput {
                down(center)
                // Six moves of a quarter of the gap between the two rows cover 1.5 rows, so Signal
                // Lost is dropped below The Glass Orchard.
                repeat(6) { moveBy(Offset(0f, (second.top - first.top) * 0.25f)) }
                up()
            }
            until(10_000) { library.titlesInCollection(id).map { it.name } == listOf("The Glass Orchard", "Signal Lost", "Harbor Lights") }
            tap("Share")
            type("Find people by name", friend.name)
            // Waits for a search result containing "@" before inviting.
            waitFor("@")
            tap("Invite")
            until(15_000) { library.state.value.collections.first().isShared }
            // Each string the friend accepts names the invite before its ':'.
            assertEquals(listOf("invite to \"Weekend\""), friend.acceptAll().map { it.substringBefore(':') })
        }
    }

    @Test
    fun aSecondAccountsInviteArrivesAsABannerAndIsAccepted() {
        val me = signIn("banner")
        launch {
            // collaborate = false, so the accepted collection is expected with VIEWER access.
            SecondPhone("kai${UUID.randomUUID().toString().take(8)}@mail.example").share(me, "Road Trip", listOf("tt9100001", "tt9200001"), collaborate = false)
            waitFor("shared the collection \"Road Trip\" with you")
            tap("Accept")
            until(15_000) { library.state.value.collections.any { it.name == "Road Trip" && it.access == CollectionAccess.VIEWER } }
            // Accepting also takes the banner away.
            until(10_000) { !shown("shared the collection") }
            assertEquals(listOf("tt9100001", "tt9200001"), library.state.value.collections.single().items.map { it.id })
        }
    }

    @Test
    fun aFinishedDownloadPlaysFromTheDownloadsTab() {
        signIn("offline")
        launch {
            runBlocking { app.offlineDownloads.enqueue(title("tt9100002", "movie", "The Glass Orchard"), "https://stream-addon.example/media/tt9100002/sample-720p.mp4") }
            // Waits for the sample file's download to complete before the tab is opened.
            until(30_000) { app.offlineDownloads.items.value.single().status == DownloadStatus.COMPLETE }
            tap("My Stuff")
            tap("Downloads")
            waitFor("Ready offline")
            tap("Play")
            // The engine must play the downloaded file's canonical path, not the remote URL.
            val file = File(app.offlineDownloads.items.value.single().localPath!!).canonicalPath
            until(10_000) { app.streamPlaybackEngine.state.value.streamUrl == file }
        }
    }

    @Test
    fun aDownloadCutOffWhenTheAppEndedShowsAsInterrupted() {
        // Stores a download still marked DOWNLOADING, as if the app had ended mid-download.
        // commit() writes it synchronously before the new manager reads it.
        app.getSharedPreferences("cinemize_downloads", 0).edit().putString("items",
            """[{"id":"dl_cut","status":"DOWNLOADING","title":{"id":"tt9100002","type":"movie","name":"The Glass Orchard"}}]""").commit()
        // A new OfflineDownloadManager reads the stored list when it is constructed and reports
        // the cut-off item as FAILED with a retry hint.
        val restarted = OfflineDownloadManager(app).items.value.single()
        assertEquals(DownloadStatus.FAILED to "Download interrupted — try again", restarted.status to restarted.error)
    }

    @Test
    fun anInviteAddedFromListsOpensByItsLinkAndLeavingItDropsItHereAndOnTheServer() {
        val me = signIn("link")
        val friend = SecondPhone("lu${UUID.randomUUID().toString().take(8)}@mail.example")
        // The share is made before launch, so the invite is already waiting when the screen opens.
        friend.share(me, "Movie Night", listOf("tt9100004"), collaborate = true)
        launch {
            // The invite's banner comes first; once dismissed, the invite waits on Lists.
            waitFor("shared the collection \"Movie Night\"")
            tap("Dismiss")
            tap("My Stuff")
            tap("Lists")
            waitFor("invited you to collaborate")
            tap("Add")
            until(15_000) { library.state.value.collections.any { it.name == "Movie Night" } }
        }
        // A share link carries the shared collection's id.
        launch("cinemize://collection?id=${library.state.value.collections.single().cloudId}") {
            // Paper Crowns is tt9100004, the one title shared into Movie Night.
            waitFor("Paper Crowns")
            tap("Leave")
            // Leave is tapped twice: once on the screen, then on the confirm dialog's button.
            click(hasText("Leave") and hasAnyAncestor(isDialog()))
            until(15_000) { library.state.value.collections.isEmpty() }
            // The server's shared collections for this profile are checked too, not only the local
            // library.
            assertEquals(emptyList<String>(), runBlocking { SocialClient(app).loadSharedCollections(me) }.value!!.map { it.name })
        }
    }
}
