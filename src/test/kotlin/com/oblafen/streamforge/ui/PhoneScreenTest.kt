/*
 * Drives MainActivity in its portrait phone layout through Compose test actions against
 * StubServer, checking that each page shows the text a person would expect. Each test except the
 * first calls ServerSessions.signInNew before launching, so the activity starts signed in. The
 * `open` helper then launches the activity, either plainly or on a deep link, and waits until
 * add-ons are loaded before running the test's steps. The helpers find nodes by visible text or
 * content description and poll with time limits, so a missing screen shows up as a wait timeout.
 * Several tests also read the app's own state or call the community clients directly, to confirm
 * that a tap reached past the UI.
 */
package com.oblafen.streamforge.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.MainActivity
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import com.oblafen.streamforge.community.CommunityRatingsClient
import com.oblafen.streamforge.community.CommunityReviewsClient
import com.oblafen.streamforge.library.SavedTitle
import kotlinx.coroutines.runBlocking
import launcher.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The phone screen as MainActivity shows it, against the replacement server. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w400dp-h800dp-port")
class PhoneScreenTest {
    /**
     * An empty rule launches nothing itself: each test starts its own activity through `open`, and
     * the rule queries whatever Compose content is then on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so the application context is fetched again at each use instead of being held by
     * the test instance.
     */
    private val app: StreamForgeApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun server() {
        // Runs before each test so the server is up before the add-on refresh below.
        StubServer.ensureStarted()
        // The app came up before the first test's server answered: its add-ons load again, as on a later start.
        app.stremioClient.refreshFromStorage()
    }

    private fun open(link: String? = null, steps: () -> Unit) {
        // With no link this is a plain explicit intent. With a link it becomes an ACTION_VIEW
        // intent carrying the link as data, and setClass pins it to MainActivity so no other
        // component resolves it.
        val intent = if (link == null) Intent(app, MainActivity::class.java) else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)
        // `use` closes the scenario after the steps, or when one throws, so no activity outlives
        // its test.
        ActivityScenario.launch<MainActivity>(intent).use {
            // as a person waits for the add-ons' catalogues before asking
            compose.waitUntil(15_000) { app.stremioClient.state.value.addons.isNotEmpty() }
            // Runs only after the add-on wait above has passed, because a timeout there throws
            // before any step.
            steps()
        }
    }

    /**
     * Substring match over every node, whether laid out or not, so "Settings" also counts a longer
     * text that contains it.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(30_000) { shown(text) }
    /** Clicks the first laid-out node that matches (a list may keep a removed item's node, sized zero). */
    private fun click(matcher: SemanticsMatcher) {
        // Recomputed at each call because the node list can change while waiting. It returns the
        // index of the first node with a positive width and height, or -1. Example: a stale 0×0
        // node first and the live card second gives 1.
        val laidOut = { compose.onAllNodes(matcher).fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.width > 0f && it.boundsInRoot.height > 0f } }
        // The wait ends only once some matching node has real size.
        compose.waitUntil(10_000) { laidOut() >= 0 }
        // The index is taken again here rather than reused from the wait.
        compose.onAllNodes(matcher)[laidOut()].performClick()
    }
    /**
     * Checked once, without waiting: an exact text or content-description match wins, and only
     * when none exists yet does it fall back to a substring match. Example: with a "Search" button
     * present, tap("Search") ignores "Search results and AI matches". The click itself then waits
     * up to 10 s.
     */
    private fun tap(text: String) = click(
        if (compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isEmpty()) hasText(text, substring = true)
        else hasText(text) or hasContentDescription(text)
    )
    /**
     * Picks the first editable field whose text includes the label, with no waiting.
     */
    private fun type(label: String, value: String) = compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextInput(value)
    /**
     * Takes the first scrollable container, so the screen's main list must come first in the tree.
     */
    private fun list() = compose.onAllNodes(hasScrollToNodeAction())[0]
    private fun scrollTo(text: String) = list().performScrollToNode(hasText(text, substring = true))

    private fun addStreamAddon() {
        app.stremioClient.addAddon(STREAM_ADDON)
        // Waits until the client's state lists the add-on by its manifest URL, so a later screen
        // can rely on its streams.
        ServerSessions.waitUntil { app.stremioClient.state.value.addons.any { it.manifestUrl == STREAM_ADDON } }
    }

    @Test
    fun withNeitherAccountNorProfileTheAccountPageComesFirst() = open {
        // No sign-in precedes this test, so the account page must appear and Discover must be
        // absent.
        waitFor("Cinemize account")
        assertTrue(!shown("Discover"))
    }

    @Test
    fun eachTabOpensItsPage() {
        // Signing in before launch makes the For you page the first one shown.
        ServerSessions.signInNew("tabs")
        open {
            waitFor("Personalized from your actual taste signals")
            waitFor("Build your recommendations")
            tap("Discover")
            waitFor("Find a movie or series")
            tap("Ask AI")
            waitFor("What would you like to watch?")
            tap("My Stuff")
            waitFor("My Stuff")
            tap("Settings")
            waitFor("Settings")
            // Returning to For you at the end checks that a page left earlier is shown again.
            tap("For you")
            waitFor("Build your recommendations")
        }
    }

    @Test
    fun forYouShowsTheAiPicksForTheProfilesTasteAndDismissesAndOpensThem() {
        ServerSessions.signInNew("foryou")
        open {
            // The screen links the account to the library; a rating then gives the profile a taste.
            compose.waitUntil(15_000) { app.libraryManager.state.value.activeProfileId != null }
            // Rating 9 on a title saved under the active profile.
            app.libraryManager.setRating(SavedTitle("tt9100001", "movie", "Harbor Lights", null, null, "2021", null), 9)
            // Harbor Lights is a drama and a mystery: Northbound (drama) and Tide Clock (mystery) come back.
            compose.waitUntil(30_000) { runCatching { scrollTo("% match") }.isSuccess }
            waitFor("Coming soon")
            // Scrolling by item key composes that card before the click looks for it.
            list().performScrollToKey("movie:tt9100005")
            // "Not interested" sits on every card. The ancestor matcher keeps only the one under a
            // clickable node that contains "Northbound".
            click(hasText("Not interested") and hasAnyAncestor(hasText("Northbound") and hasClickAction()))
            // Exactly one dismissal, Northbound, must be recorded: any other title, or a second
            // one, keeps the wait from passing.
            compose.waitUntil(10_000) { app.libraryManager.state.value.dismissedRecommendations.map { it.name } == listOf("Northbound") }
            // The card must also leave the screen, not just the stored state.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Northbound") and hasClickAction()).fetchSemanticsNodes().isEmpty() }
            list().performScrollToKey("movie:tt9100006")
            click(hasText("Open") and hasAnyAncestor(hasText("Tide Clock") and hasClickAction()))
            // A "Back" control appearing is what marks the details page as open.
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Back")).fetchSemanticsNodes().isNotEmpty() }
            waitFor("the tides run backwards")
        }
    }

    @Test
    fun discoverFiltersByGenreAndSearchesTheCatalogue() {
        ServerSessions.signInNew("discover")
        open {
            tap("Discover")
            waitFor("Signal Lost")
            tap("Filters")
            tap("Genre")
            tap("Mystery")
            // The header text reflects both the content type and the chosen genre.
            waitFor("Movies · Mystery")
            // Harbor Lights is a mystery and Signal Lost is not, so the filter must keep the one
            // and drop the other.
            compose.waitUntil(10_000) { shown("Harbor Lights") && !shown("Signal Lost") }
            // A search keeps the genre: "tide" finds Tide Clock, a mystery.
            type("Find a movie or series", "tide")
            tap("Search")
            waitFor("Search results and AI matches")
            // Harbor Lights disappearing shows that the search replaced the genre list instead of
            // adding to it.
            compose.waitUntil(10_000) { shown("Tide Clock") && !shown("Harbor Lights") }
        }
    }

    @Test
    fun aSearchThatFindsNothingSaysSo() {
        ServerSessions.signInNew("empty")
        open {
            tap("Discover")
            type("Find a movie or series", "zzzz")
            tap("Search")
            // The curly quotes must match the screen's text exactly.
            waitFor("No titles match “zzzz”")
        }
    }

    @Test
    fun askAiAnswersAndAMatchOpensItsDetails() {
        ServerSessions.signInNew("askai")
        open {
            tap("Ask AI")
            type("What would you like to watch?", "a lighthouse mystery")
            tap("Ask")
            waitFor("Here are 2 titles")
            scrollTo("Harbor Lights")
            tap("Harbor Lights")
            waitFor("Cast: Mara Quill")
            tap("Back")
            // This content description is matched exactly by `tap`.
            tap("Clear Ask Ai")
            compose.waitUntil(10_000) { !shown("Here are 2 titles") }
        }
    }

    @Test
    fun askAiShowsTheServicesError() {
        ServerSessions.signInNew("askfail")
        open {
            tap("Ask AI")
            type("What would you like to watch?", "what is the")
            tap("Ask")
            // The query is one the server refuses, and the service's message must appear on the
            // screen.
            waitFor("Tell me what you'd like to watch")
        }
    }

    @Test
    fun detailsTakeARatingAndAReviewAndSayWhenNoStreamAddonIsInstalled() {
        ServerSessions.signInNew("details")
        // The custom-scheme link opens the movie's details directly, without passing through
        // Discover.
        open("cinemize://open?type=movie&id=tt9100004") {
            waitFor("Paper Crowns")
            tap("Rate")
            tap("7")
            waitFor("Rated 7/10")
            waitFor("Community ")
            val account = app.accountManager.state.value
            // Asks the community service itself, on the test thread, whether the rating was
            // stored. A null display name is sent as empty.
            val summary = runBlocking { CommunityRatingsClient(app).fetchSummary("movie", "tt9100004", account.displayName.orEmpty(), account.activeProfileId) }
            assertEquals(7, summary.userRating)
            // No stream add-on is added in this test, so the details page must show this notice.
            scrollTo("No compatible stream add-on is installed")
            scrollTo("Your review")
            type("Your review", "Bright and silly.")
            tap("Publish")
            waitFor("Delete my review")
            val reviews = CommunityReviewsClient(app)
            // A null review makes `body` null and fails the comparison.
            assertEquals("Bright and silly.", runBlocking { reviews.list("movie", "tt9100004", account.activeProfileId) }.myReview?.body)
            tap("Delete my review")
            compose.waitUntil(10_000) { !shown("Delete my review") }
        }
    }

    @Test
    fun aLinkOpensTheEpisodeAndAStreamStartsThePlayer() {
        ServerSessions.signInNew("link")
        addStreamAddon()
        // The query asks for season 1, episode 2, which the stream header below must reflect.
        open("https://streamforge-download.example/series/tt9200001?s=1&e=2") {
            waitFor("Quiet Valley")
            // Retried for the same reason as the "% match" scroll: the stream row exists only
            // after the add-on answers.
            compose.waitUntil(30_000) { runCatching { scrollTo("Example 720p") }.isSuccess }
            waitFor("Streams · S1E2 · Old Roads")
            tap("Example 720p")
            compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Close player")).fetchSemanticsNodes().isNotEmpty() }
            // Confirms that the engine, not just the screen, got the chosen stream's URL.
            ServerSessions.waitUntil { app.streamPlaybackEngine.state.value.streamUrl?.endsWith("sample-720p.mp4") == true }
        }
    }

    private companion object {
        const val STREAM_ADDON = "https://stream-addon.example/manifest.json"
    }
}
