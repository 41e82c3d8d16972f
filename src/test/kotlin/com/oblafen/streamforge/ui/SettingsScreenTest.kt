/*
 * Drives MainActivity end to end through its Compose tree to cover sign-up and sign-in, passkeys,
 * password reset and change, profiles, add-ons, alerts, social, privacy, updates, crash reports
 * and Pro. Each test first sets up an account through ServerSessions or SecondPhone, then runs its
 * UI steps inside open. The steps find nodes by visible text or content description and scroll any
 * scrollable list to them. Results are checked on screen and in the app's state flows, the
 * server-side dashboards or WorkManager. Before each test the stub server is started and the test
 * waits until the account manager reports its session restored.
 */
package com.oblafen.streamforge.ui

import android.app.AlertDialog
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.oblafen.streamforge.MainActivity
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import com.oblafen.streamforge.monitor.DiagnosticProblemsActivity
import com.oblafen.streamforge.social.SocialClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import launcher.Device
import launcher.HostRunner
import launcher.SecondPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Settings, the account page, Social, Pro, diagnostics and the update prompt, as MainActivity shows them. */
@RunWith(HostRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@Config(qualifiers = "w400dp-h800dp-port")
class SettingsScreenTest {
    /**
     * The rule launches no activity of its own; each open or ActivityScenario.launch below
     * supplies the activity it drives.
     */
    @get:Rule
    val compose = createEmptyComposeRule(Device.mainThread)

    private val app: StreamForgeApp get() = ApplicationProvider.getApplicationContext()
    private val accounts get() = app.accountManager

    @Before
    fun server() {
        StubServer.ensureStarted()
        // Until restored is true, account state read at a test's start, such as activeProfileId or
        // signedIn, may still change under the test.
        ServerSessions.waitUntil { accounts.state.value.restored }
    }

    /**
     * Launches a fresh MainActivity and closes the scenario when the steps return or throw; state
     * kept by the app's managers carries over between open blocks.
     */
    private fun open(steps: () -> Unit) = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { steps() }

    /**
     * Exact matches win, and substring matching is the fallback only when no node matches exactly,
     * so tap("Settings") hits the node labelled just "Settings" rather than every label containing
     * the word.
     */
    private fun matching(text: String): SemanticsMatcher =
        if (compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()) hasText(text) or hasContentDescription(text)
        else hasText(text, substring = true) or hasContentDescription(text, substring = true)
    /**
     * Substring matching lets waitFor(" followers") accept any count in front of the word.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Compose's waitUntil throws once 30 seconds pass without the condition holding, which fails
     * the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) { shown(text) }
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000, condition)
    /** Scrolls the list that holds the text to it, then taps the first laid-out node that shows it. */
    private fun tap(text: String) {
        // Scrolling inside the wait lets items of a lazy list be composed before they can be
        // found.
        compose.waitUntil(30_000) { shown(text) || scrollTo(text) }
        val matcher = matching(text)
        // The result is ignored: the node may already sit outside any scrollable list.
        scrollTo(matcher)
        val nodes = compose.onAllNodes(matcher)
        // Composed but unplaced nodes have zero-size bounds and can't be clicked, so the first
        // node with positive width and height is taken; with none, index is -1 and the lookup on
        // the next line throws.
        val index = nodes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.width > 0f && it.boundsInRoot.height > 0f }
        nodes[index].performClick()
        // Lets the click's recomposition settle before the next step reads or taps the tree.
        compose.waitForIdle()
    }
    private fun scrollTo(text: String): Boolean = scrollTo(hasText(text, substring = true))
    private fun scrollTo(matcher: SemanticsMatcher): Boolean {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // performScrollToNode throws when its list holds no matching node; runCatching turns that
        // into false, and one list that succeeds makes the result true.
        return (lists.fetchSemanticsNodes().indices).any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
    }
    /**
     * Takes the first editable field whose text contains the label. Matching is case-sensitive, so
     * "Password" does not hit "New password" or "Current password".
     */
    private fun type(label: String, value: String) = compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextReplacement(value)
    private fun settings(section: String) {
        tap("Settings")
        tap(section)
    }

    private fun newEmail(prefix: String) = "$prefix-${UUID.randomUUID()}@mail.example"

    @Test
    fun aNewUserSignsUpOnTheAccountPageAndSignsBackInWithThePassword() {
        val email = newEmail("signup")
        open {
            tap("New account")
            type("Email", email)
            type("Password", "first-pass-1")
            type("Display name", "Nora")
            tap("Create account")
            // Signed in, the account's profile holds the library and the page makes way for the screen.
            waitFor("Discover")
            // The library's active profile must match the account's before the test moves on.
            waitUntil { app.libraryManager.state.value.activeProfileId == accounts.state.value.activeProfileId }
            settings("Profiles")
            waitFor("Signed in as $email")
            // Signing out returns to the sign-in page, where the same credentials are typed again.
            tap("Sign out")
            waitFor("Cinemize account")
            type("Email", email)
            type("Password", "first-pass-1")
            tap("Sign in")
            waitFor("Signed in as $email")
        }
    }

    @Test
    fun theAccountPageRefusesAnEmptyEmailAndAWrongPassword() {
        // The email stays known to the server while the app is signed out.
        val email = ServerSessions.signInNew("wrong")
        runBlocking { accounts.logout() }
        open {
            type("Password", "not-the-password")
            // With only a password typed, the button stays disabled, so an empty email can't be
            // submitted.
            compose.onAllNodes(hasText("Sign in"))[0].assertIsNotEnabled()
            type("Email", email)
            tap("Sign in")
            waitFor("Wrong email or password")
            assertFalse(accounts.state.value.signedIn)
        }
    }

    @Test
    fun aPasskeyMadeOnTheAccountPageSignsBackIn() {
        ServerSessions.signInNew("passkey")
        // Kept to show that the passkey sign-in returns to the same account and not a new one.
        val accountId = accounts.state.value.accountId
        open {
            settings("Profiles")
            tap("Create a passkey")
            waitFor("Passkey created")
            tap("Sign out")
            waitFor("Cinemize account")
            tap("Sign in with a passkey")
            waitFor("Account and profiles")
            assertEquals(accountId, accounts.state.value.accountId)
        }
    }

    @Test
    fun aForgottenPasswordIsResetWithTheMailedCode() {
        val email = ServerSessions.signInNew("reset")
        runBlocking { accounts.logout() }
        open {
            tap("Forgot password?")
            type("Email address", email)
            // The server mails the code; here it prints it on this JVM's console.
            val console = ByteArrayOutputStream()
            // Kept so that finally restores the real console even when the tap or the wait throws.
            val out = System.out
            // Autoflush sends each printed line straight into the buffer.
            System.setOut(PrintStream(console, true))
            try {
                tap("Send code")
                waitFor("Six-digit code")
            } finally {
                System.setOut(out)
            }
            // A line "password reset code for reset-…@mail.example: 123456" yields "123456".
            // Escaping the email keeps its dots literal, and !! fails the test when no code was
            // printed.
            val code = Regex("password reset code for ${Regex.escape(email)}: (\\d{6})").find(console.toString())!!.groupValues[1]
            type("Six-digit code", code)
            type("New password", "reset-pass-2")
            type("Confirm new password", "reset-pass-2")
            tap("Reset password")
            waitFor("Password reset. Sign in with your new password.")
            type("Password", "reset-pass-2")
            tap("Sign in")
            waitUntil { accounts.state.value.signedIn }
        }
    }

    @Test
    fun profilesAreCreatedSwitchedAndDeleted() {
        ServerSessions.signInNew("profiles")
        // The profile the test expects back after the switch and the delete.
        val first = accounts.state.value.activeProfileId
        open {
            settings("Profiles")
            type("Profile name", "Kids")
            tap("Create profile")
            // A new profile becomes the active one, for the account and for the library.
            waitUntil { accounts.state.value.profiles.size == 2 }
            val kids = accounts.state.value.profiles.single { it.name == "Kids" }.id
            waitUntil { accounts.state.value.activeProfileId == kids && app.libraryManager.state.value.activeProfileId == kids }
            // Only the first laid-out "Switch" is tapped; the wait confirms it was the one back to
            // the first profile.
            tap("Switch")
            waitUntil { accounts.state.value.activeProfileId == first && app.libraryManager.state.value.activeProfileId == first }
            tap("Delete")
            waitUntil { accounts.state.value.profiles.map { it.id } == listOf(first) }
            // After a refresh that succeeds, the list must still hold only the first profile.
            runBlocking { assertTrue(accounts.refreshSession()) }
            assertEquals(listOf(first), accounts.state.value.profiles.map { it.id })
        }
    }

    @Test
    fun thePasswordIsChangedOnTheAccountPageAndTheAccountDeletedWithTheNewOne() {
        val email = ServerSessions.signInNew("delete")
        open {
            settings("Profiles")
            tap("Change password")
            type("Current password", ServerSessions.PASSWORD)
            type("New password", "changed-pass-3")
            type("Confirm new password", "changed-pass-3")
            tap("Change")
            // The password fields closing is the sign that the change went through.
            waitUntil { !shown("Current password") }
            tap("Delete account")
            // The old password, which the server is expected to refuse.
            type("Password", ServerSessions.PASSWORD)
            tap("Delete for good")
            // The server's refusal shows at the foot of the page.
            waitUntil { shown("Password is incorrect") || scrollTo("Password is incorrect") }
            type("Password", "changed-pass-3")
            tap("Delete for good")
            waitUntil { !accounts.state.value.signedIn }
            waitUntil { shown("Forgot password?") || scrollTo("Forgot password?") }
            // The deleted account no longer accepts even its newest password.
            assertFalse(runBlocking { accounts.login(email, "changed-pass-3") })
        }
    }

    @Test
    fun addonsAreAddedPausedAndRemovedAndAPageThatIsNoManifestIsRefused() {
        ServerSessions.signInNew("addons")
        open {
            settings("Add-ons")
            // A page that is no manifest; the screen reports its HTTP status.
            type("Addon URL", "https://stream-addon.example/catalog.html")
            tap("Add")
            waitFor("HTTP 404")
            type("Addon URL", STREAM_ADDON)
            tap("Add")
            waitFor("Example Streams")
            // Found by text or content description, like every tap target.
            tap("Example Streams menu")
            tap("Pause")
            // single fails the test if the add-on is missing or listed twice.
            waitUntil { app.stremioClient.state.value.addons.single { it.manifestUrl == STREAM_ADDON }.paused }
            tap("Example Streams menu")
            tap("Remove")
            waitUntil { app.stremioClient.state.value.addons.none { it.manifestUrl == STREAM_ADDON } }
        }
    }

    @Test
    fun alertSwitchesStopAndScheduleTheContentMonitor() {
        ServerSessions.signInNew("alerts")
        val work = WorkManager.getInstance(app)
        // Any unfinished entry under the unique work name counts as scheduled.
        fun monitorScheduled() = work.getWorkInfosForUniqueWork("streamforge_content_monitor").get().any { !it.state.isFinished }
        open {
            settings("Alerts")
            assertTrue(monitorScheduled())
            tap("Track RD+ availability")
            tap("Track new episodes")
            // With both tracking switches off the work ends; turning one back on schedules it
            // again.
            waitUntil { !monitorScheduled() }
            tap("Track new episodes")
            waitUntil { monitorScheduled() }
            // Exactly one entry exists under the name, and it is waiting rather than running.
            assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("streamforge_content_monitor").get().single().state)
        }
    }

    @Test
    fun socialFollowsAnAccountAndAcceptsItsFriendRequest() {
        ServerSessions.signInNew("social")
        val me = accounts.state.value.activeProfileId!!
        val fay = SecondPhone(newEmail("fay"))
        // The friend request exists before the page opens, so Connections lists it.
        fay.befriend(me)
        open {
            settings("Social")
            // The page has loaded the account's social dashboard.
            waitFor(" followers")
            tap("Find people")
            type("Search people", fay.name)
            tap("Follow")
            waitFor("Unfollow")
            tap("Connections")
            tap("Accept")
            // Accepting the only request empties the list.
            waitFor("No friend requests.")
            tap(fay.name)
            waitFor("Nothing shared with you yet.")
            val dashboard = runBlocking { SocialClient(app).loadDashboard(me) }
            // The server's dashboard lists the other account as both followed and a friend.
            assertEquals(listOf(fay.profileId), dashboard.following.map { it.id })
            assertEquals(listOf(fay.profileId), dashboard.friends.map { it.id })
        }
    }

    @Test
    fun privacyChoicesAreSaved() {
        ServerSessions.signInNew("privacy")
        val me = accounts.state.value.activeProfileId!!
        open {
            settings("Social")
            waitFor(" followers")
            tap("Privacy")
            tap("Public")
            tap("Save privacy")
            // The dashboard is reloaded on each poll until the favorites setting reads "public".
            waitUntil { runBlocking { SocialClient(app).loadDashboard(me) }.privacy.favorites == "public" }
        }
    }

    @Test
    fun aNewerVersionIsDownloadedFromThePromptAndAFileFailingItsChecksumIsDropped() {
        ServerSessions.signInNew("update")
        open {
            settings("Updates")
            tap("Check for updates")
            waitFor("Cinemize 1.0.486 is available.")
            // The prompt waits until Settings is left.
            assertFalse(shown("Later"))
            // Leaving Settings for the main tab lets the prompt appear.
            tap("For you")
            waitFor("Later")
            tap("Download update")
            waitFor("Install update")
            val apk = File(app.cacheDir, "updates/Cinemize-1.0.486.apk")
            assertTrue(apk.isFile)
            // The kept file no longer matches the release's SHA-256: the next check drops it.
            apk.writeText("not the release")
            settings("Updates")
            tap("Check for updates")
            waitFor("Download update")
            // The second check deleted the altered file and offers the download again.
            assertFalse(apk.exists())
            tap("For you")
            tap("Later")
            // "Later" dismisses the prompt.
            waitUntil { !shown("Later") }
        }
    }

    @Test
    fun afterACrashTheNoticeShowsOnceAndTheOwnerFindsTheUploadedReportOnDiagnosticProblems() {
        ServerSessions.signInOwner()
        // nanoTime makes the marker unique, so finding it proves the report is this crash's.
        val marker = "settings-crash-${System.nanoTime()}"
        Device.crash(marker)
        open {
            waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val notice = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("Cinemize closed unexpectedly", shadowOf(notice).title.toString())
            // The negative button dismisses the notice.
            notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            settings("Diagnostics")
            waitFor("The latest crash report is stored on this device.")
            waitFor(marker)
            tap("Upload report")
            waitFor("Report sent (")
            settings("Developer")
            tap("Diagnostic Problems")
        }
        // The developer section opened the admin screen, as the device opens an activity the app starts.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == DiagnosticProblemsActivity::class.java.name }
        ActivityScenario.launch<DiagnosticProblemsActivity>(started).use {
            waitFor(marker)
            waitFor("Select problems, then tap Fix.")
        }
        // Once: the next start shows no notice.
        ShadowAlertDialog.reset()
        open {
            waitFor("For you")
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
            settings("Diagnostics")
            tap("Clear crash report")
            waitFor("No crash report is currently stored.")
        }
    }

    @Test
    fun theDeveloperSectionIsTheOwnersAlone() {
        ServerSessions.signInNew("notowner")
        open {
            tap("Settings")
            waitFor("Profiles")
            // A non-owner's Settings has no Developer section.
            assertFalse(shown("Developer"))
        }
        // Opened directly, the admin screen shows its refusal instead of problems.
        ActivityScenario.launch<DiagnosticProblemsActivity>(Intent(app, DiagnosticProblemsActivity::class.java)).use {
            waitFor("This page is available only to the Cinemize owner.")
        }
    }

    @Test
    fun proIsEnabledOnThisDeviceAndThenOffersSmartBinge() {
        ServerSessions.signInNew("pro")
        open {
            settings("Playback")
            // Without Pro, Playback shows this notice in place of the binge options.
            waitFor("Smart binge mode comes with Cinemize Pro.")
            settings("Pro")
            tap("Enable Pro on this device")
            waitFor("Pro is on")
            assertTrue(app.proEntitlements.state.value.proEnabled)
            settings("Playback")
            tap("Auto-play")
            // Once Pro is on, choosing Auto-play stores bingeMode "AUTO".
            waitUntil { app.libraryManager.state.value.bingeMode == "AUTO" }
        }
    }

    @Test
    fun theOwnerTurnsOnProAndGrantsAndRemovesItForAnotherAccount() {
        ServerSessions.signInOwner()
        val grantee = SecondPhone(newEmail("grantee"))
        open {
            settings("Pro")
            // Tapped only when Pro isn't already shown as on, so the test works from either
            // starting state.
            if (!shown("Pro is on")) tap("Turn on Pro")
            waitFor("Pro is on")
            // Unlike the switch for this device only, the owner's Pro reports the source "server".
            assertEquals("server", app.proEntitlements.state.value.source)
            type("Account lookup", "${grantee.name}@mail.example")
            tap("Grant")
            waitFor("Granted Pro to ${grantee.name}")
            waitUntil { runBlocking { app.proEntitlements.adminAccounts() }.any { it.displayName == grantee.name && it.proEnabled } }
            // Waits until the grantee's row, "<name> · …", can be scrolled to, so Remove is tapped
            // on the lists holding it.
            waitUntil { scrollTo("${grantee.name} · ") }
            tap("Remove")
            waitFor("Removed Pro from ${grantee.name}")
            assertFalse(runBlocking { app.proEntitlements.adminAccounts() }.single { it.displayName == grantee.name }.proEnabled)
        }
    }

    private companion object {
        /**
         * Manifest URL used both to add the add-on and to find it in the add-on list.
         */
        const val STREAM_ADDON = "https://stream-addon.example/manifest.json"
    }
}
