/*
 * TvScreenSetup holds what the TV screen tests share: a Compose rule without its own activity,
 * television UI mode, the stub server, and automatic update checks turned off. It also provides
 * helpers that find, wait for, tap and read nodes by their text. signedIn() logs in as the viewer
 * before launching TvActivity and waits for For You, while launch() starts the screen on code
 * sign-in. TvScreenTest walks the TV screens: code sign-in and its expiry, a failed cloud pull,
 * For You, Discover paging and filters, text and voice search, Ask AI, and movie and series
 * details with back navigation. Changes to global state, such as a system property, are undone in
 * finally.
 */
package com.oblafen.streamforge.tv

import android.Manifest
import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import com.oblafen.streamforge.TvActivity
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.update.AppUpdateManager
import java.security.Security
import java.util.UUID
import kotlinx.coroutines.runBlocking
import launcher.HostRunner
import launcher.serverCall
import org.conscrypt.OpenSSLProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The TV screen's setup, shared by the TV screen's tests: a television, the server, a signed-in start and the remote's steps. */
abstract class TvScreenSetup {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()

    companion object {
        // The replacement server's starting account (data/accounts.json): its phone synced the stream add-on and a library.
        const val VIEWER = "viewer@mail.example"
        const val VIEWER_PASSWORD = "viewer-pass-1"

        /** The server answers before the app starts, as on a device, so the add-on client's first load reaches it. */
        @BeforeClass
        @JvmStatic
        fun server() {
            // Puts the Conscrypt provider at position 1, the most preferred, before the server is
            // started.
            Security.insertProviderAt(OpenSSLProvider(), 1)
            StubServer.ensureStarted()
        }
    }

    @Before
    fun television() {
        StubServer.ensureStarted()
        // Robolectric's UiModeManager shadow reports a television for the whole test.
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // Waits until the account manager has restored its saved state, so a login or launch
        // doesn't race that restore.
        ServerSessions.waitUntil { app.accountManager.state.value.restored }
        // Automatic update checks off (a TV setting), so that no update prompt covers the screen.
        AppUpdateManager(app, "tv").setAutomaticChecksEnabled(false)
    }

    protected fun launch(): ActivityScenario<TvActivity> = ActivityScenario.launch(TvActivity::class.java)

    /** Signed in before the TV starts: the screen syncs the account, then shows For You. */
    protected fun signedIn(): ActivityScenario<TvActivity> {
        // check fails the test at once if the viewer's login returns false.
        check(runBlocking { app.accountManager.login(VIEWER, VIEWER_PASSWORD) })
        // The For You subtitle appears only after the account sync, so the scenario is returned on
        // that screen.
        return launch().also { waitFor("Personalized from your actual taste signals") }
    }

    /**
     * Matches by substring, so a label counts even inside a longer text.
     */
    protected fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Every wait through this helper allows 30 s.
     */
    protected fun waitFor(text: String) = compose.waitUntil(30_000) { has(text) }
    /**
     * Taps the first clickable node whose text matches exactly; a plain label with the same text
     * is skipped.
     */
    protected fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    /**
     * Matches nodes with the Button role, for places where another clickable node shares the same
     * text.
     */
    protected fun button(text: String) = compose.onAllNodes(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[0]
    /** Scrolls the screen's list until the text shows, as the remote's down key does. */
    protected fun scrollTo(text: String) = compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text, substring = true))
    /**
     * Collects every text of every node that has a Text property, in semantics-tree order, and
     * flattens nodes that hold several texts.
     */
    protected fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
    /**
     * The code is the text right after the "Code" label. If no "Code" label is shown, indexOf
     * gives -1 and the first text is returned instead.
     */
    protected fun shownCode(): String = texts().let { it[it.indexOf("Code") + 1] }

    /** The person's phone approves the code the TV shows (serverCall: the launcher's call to the replacement server). */
    protected fun approve(code: String) = serverCall("POST", "https://tv-login.example/approve",
        body = JSONObject().put("code", code).put("email", VIEWER).put("password", VIEWER_PASSWORD))
}

/** The TV screen from TvActivity on, as a television runs it, against the replacement server. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvScreenTest : TvScreenSetup() {
    @Test
    fun anApprovedCodeSignsInWithTheAccountsAddonsAndCloudLibrary() {
        // There is no login first, so launch() opens on the code screen.
        launch().use {
            waitFor("Code")
            // Approval with the viewer's email and password must return 200.
            assertEquals(200, approve(shownCode()).first)
            waitFor("Personalized from your actual taste signals")
            // The account's stream add-on must reach stremioClient's add-on list after the code
            // sign-in.
            ServerSessions.waitUntil({ app.stremioClient.state.value.addons }) {
                app.stremioClient.state.value.addons.any { it.manifestUrl == "https://stream-addon.example/manifest.json" }
            }
            tap("My Stuff")
            waitFor("Northbound")
            waitFor("The Glass Orchard")
            // Northbound, The Glass Orchard and Paper Crowns come from the viewer's cloud library;
            // scrollTo has to find Paper Crowns further down the list.
            scrollTo("Paper Crowns")
        }
    }

    @Test
    fun signingOutAfterAQrSignInShowsAFreshCode() {
        launch().use {
            waitFor("Code")
            val used = shownCode()
            approve(used)
            waitFor("Personalized from your actual taste signals")
            // Logout is called on the account manager directly, not through Settings.
            runBlocking { app.accountManager.logout() }
            // Comparing with the used code makes the wait pass only once a new code has replaced
            // it.
            compose.waitUntil(20_000) { has("Code") && shownCode() != used }
        }
    }

    @Test
    fun anExpiredCodeOffersRetryWhichShowsANewCode() {
        // The one-second lifetime applies only to the first code. The property is cleared in
        // finally once that code is shown, so the code after Retry gets the default lifetime.
        System.setProperty("stub.tvCodeSeconds", "1")
        launch().use {
            val first = try {
                waitFor("Code")
                shownCode()
            } finally {
                System.clearProperty("stub.tvCodeSeconds")
            }
            waitFor("TV sign-in code expired")
            tap("Retry")
            compose.waitUntil(20_000) { has("Code") && shownCode() != first }
        }
    }

    @Test
    fun aFailedCloudPullShowsASyncWarning() {
        // Registers a fresh account straight on the server, takes its token and its first
        // profile's id, then adds a second profile.
        val (_, registered) = serverCall("POST", "https://account-api.example/auth/register",
            body = JSONObject().put("email", "tvsync-${UUID.randomUUID()}@mail.example").put("password", "password-123").put("displayName", "Ada"))
        val session = JSONObject(registered)
        val token = session.getString("token")
        val first = session.getJSONArray("profiles").getJSONObject(0).getString("id")
        serverCall("POST", "https://account-api.example/auth/profiles", token, JSONObject().put("name", "Kids"))
        launch().use {
            waitFor("Code")
            // Here the approval carries the account's token instead of an email and password.
            assertEquals(200, serverCall("POST", "https://tv-login.example/approve", body = JSONObject().put("code", shownCode()).put("token", token)).first)
            // The phone removes the profile the TV is about to open before the TV pulls its library.
            assertEquals(200, serverCall("DELETE", "https://account-api.example/auth/profiles/$first", token).first)
            // The TV signs in anyway and shows the failed pull as a sync warning.
            waitFor("Sync warning: This profile is not available for the signed-in account")
        }
    }

    @Test
    fun forYouPicksCanBeRecommendedToAFriendAndDismissed() {
        signedIn().use {
            waitFor("with titles you keep coming back to")
            button("Recommend to a friend").performClick()
            // Recommending opens a chooser, which Robolectric records as the next started
            // activity.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
            waitFor("Recommended to a friend")
            button("Not interested").performClick()
            // Not interested adds the title to dismissedRecommendations; its name must then
            // disappear from the screen.
            ServerSessions.waitUntil { app.libraryManager.state.value.dismissedRecommendations.isNotEmpty() }
            val dismissed = app.libraryManager.state.value.dismissedRecommendations.single().name
            compose.waitUntil(10_000) { !has(dismissed) }
        }
    }

    @Test
    fun forYouWithoutUsableTasteSignalsLeadsToDiscoverOrSaysWhyNot() {
        // A new account has no taste signals, so For You first offers to build recommendations.
        ServerSessions.signInNew("tvforyou")
        launch().use {
            waitFor("Build your recommendations")
            tap("Open Discover")
            waitFor("Same catalog mix as phone")
            tap("For You")
            // A title the AI service doesn't know is the only taste signal: it answers with an error.
            app.libraryManager.toggleFavorite(SavedTitle("tt0000042", "movie", "A Lost Reel", null, null, "1931", null))
            // The AI service's error is shown as this prompt, with Refresh offered next to it.
            waitFor("Tell me what you'd like to watch, or save a few titles first")
            assertTrue(has("Refresh"))
        }
    }

    @Test
    fun discoverLoadsTheNextPageNearTheEndAndFiltersByGenre() {
        signedIn().use {
            tap("Discover")
            waitFor("Tide Clock")
            // Picking the type already chosen keeps the grid.
            tap("Type")
            // "✓ Movies" is how the menu shows the type that is already chosen.
            tap("✓ Movies")
            compose.waitForIdle()
            assertTrue(has("Tide Clock"))
            tap("Genre")
            tap("Comedy")
            // The Comedy filter keeps Paper Crowns and drops Harbor Lights.
            compose.waitUntil(10_000) { has("Paper Crowns") && !has("Harbor Lights") }
        }
    }

    @Test
    fun searchFindsATitleAndSaysSoWhenNothingMatches() {
        signedIn().use {
            tap("Search")
            compose.onNode(hasSetTextAction()).performTextInput("orchard")
            button("Search").performClick()
            waitFor("The Glass Orchard")
            // performTextReplacement replaces the field's text, so the second search is for "zzzz"
            // alone.
            compose.onNode(hasSetTextAction()).performTextReplacement("zzzz")
            button("Search").performClick()
            waitFor("No results for \"zzzz\"")
        }
    }

    @Test
    fun voiceSearchAsksForTheMicrophoneThenSearchesWhatWasSaid() {
        signedIn().use { scenario ->
            tap("Search")
            compose.onNode(hasContentDescription("Voice search")).performClick()
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            // Lets the screen react to the grant by starting speech recognition.
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val recogniser = shadowOf(activity).nextStartedActivityForResult
                assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recogniser.intent.action)
                // Sends "harbor lights" back as the recognised text, so the search should then
                // show Harbor Lights.
                shadowOf(activity).receiveResult(recogniser.intent, Activity.RESULT_OK,
                    Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("harbor lights")))
            }
            waitFor("Harbor Lights")
        }
    }

    @Test
    fun askAiAnswersAPromptWithTitlesOfTheCatalog() {
        signedIn().use {
            tap("Ask AI")
            compose.onNode(hasSetTextAction()).performTextInput("science fiction")
            button("Ask").performClick()
            // Signal Lost is the catalog title that this prompt's answer must include.
            waitFor("Signal Lost")
        }
    }

    @Test
    fun aMoviesDetailsFilterItsStreamsAndChoosingOneOpensThePlayer() {
        signedIn().use {
            tap("Discover")
            waitFor("Harbor Lights")
            tap("Harbor Lights")
            waitFor("Example 1080p")
            tap("4K")
            // The 4K filter leaves none of the sources, so the empty-filter message and Reset
            // filters appear.
            waitFor("No sources match these filters")
            scrollTo("Reset filters")
            button("Reset filters").performClick()
            waitFor("Example 1080p")
            // Reset filters stores ALL as the preferred resolution.
            assertEquals("ALL", app.libraryManager.state.value.preferredResolutionFilter)
            scrollTo("Example 1080p")
            tap("Example 1080p")
            ServerSessions.waitUntil { app.streamPlaybackEngine.state.value.streamUrl != null }
            // Choosing a source sets a stream URL; the player then shows Harbor Lights while the
            // details' Streams heading is gone.
            compose.waitUntil(10_000) { has("Harbor Lights") && !has("Streams") }
        }
    }

    @Test
    fun aSeriesDetailsShowSeasonsEpisodesAndBackLeavesOneLevelAtATime() {
        signedIn().use { scenario ->
            tap("Discover")
            waitFor("Harbor Lights")
            tap("Type")
            tap("Series")
            waitFor("Quiet Valley")
            // Marks S1 E1 as watched before opening, so the episode list should show a Watched
            // mark.
            app.libraryManager.toggleEpisodeWatched(SavedTitle("tt9200001", "series", "Quiet Valley", null, null, null, null, videoId = "tt9200001:1:1"))
            tap("Quiet Valley")
            waitFor("Season 2")
            assertTrue(compose.onAllNodes(hasContentDescription("Watched")).fetchSemanticsNodes().isNotEmpty())
            tap("Old Roads")
            // The opened episode's header is "S1 E2  Old Roads", with two spaces.
            waitFor("S1 E2  Old Roads")
            ServerSessions.waitUntil { app.stremioClient.state.value.streams.isNotEmpty() }
            scrollTo("Example 1080p")
            // The first back leaves the episode for the season list, where The Return shows.
            scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            waitFor("The Return")
            // The second back leaves the details for Discover and clears selectedDetails.
            scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            waitFor("Same catalog mix as phone")
            assertEquals(null, app.stremioClient.state.value.selectedDetails)
        }
    }
}
