/*
 * Checks that each owner admin screen renders its expected text against the stub server. Each test
 * first signs in as the owner, or does not sign in, and then calls open(). open() launches the
 * activity through ActivityScenario and polls the Compose tree for every given text, waiting up to
 * 15 seconds for each one, then closes the activity. The diagnostics test first uploads a report,
 * so the problems screen has an entry whose title contains a marker unique to this run.
 */
package com.oblafen.streamforge.monitor

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import kotlinx.coroutines.runBlocking
import launcher.HostRunner
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class AdminScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun server() = StubServer.ensureStarted()

    /**
     * The texts are awaited one after another and match as substrings, so a text may be part of a
     * longer label. The activity comes from ActivityScenario rather than the rule, which is why
     * the rule is the empty Compose rule. Leaving the use block closes the scenario, so each call
     * starts from a fresh launch.
     */
    private fun open(activity: Class<out Activity>, vararg texts: String) {
        val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()
        ActivityScenario.launch<Activity>(Intent(app, activity)).use {
            for (text in texts) compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun serviceMonitorShowsTheServersStatusToTheOwner() {
        ServerSessions.signInOwner()
        open(ServiceMonitorActivity::class.java, "Overall status", "Accounts and sign-in")
    }

    @Test
    fun userDashboardShowsTheServersCountsToTheOwner() {
        ServerSessions.signInOwner()
        open(UserDashboardActivity::class.java, "Accounts", "Active sessions")
    }

    @Test
    fun diagnosticProblemsListsAnUploadedReportToTheOwner() {
        ServerSessions.signInOwner()
        val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()
        // The nanoTime suffix makes the title unique across earlier uploads on the shared stub
        // server, so the single call below finds exactly one problem and throws if it finds none
        // or several.
        val marker = "screen-${System.nanoTime()}"
        val uploaded = runBlocking { DiagnosticUploadClient.upload(app, "java.lang.IllegalStateException: $marker") }.getOrThrow()
        // The screen must show both the "Select all" control and the full title of the uploaded
        // problem, as the upload response reported it.
        open(DiagnosticProblemsActivity::class.java, "Select all", uploaded.problems.single { marker in it.title }.title)
    }

    @Test
    fun adminScreensAskForTheOwnerWhenSignedOut() {
        // No sign-in step comes first. Each of the three screens is expected to show the owner
        // sign-in prompt instead of its content.
        for (activity in listOf(ServiceMonitorActivity::class.java, UserDashboardActivity::class.java, DiagnosticProblemsActivity::class.java)) {
            open(activity, "Sign in to your Cinemize owner account first.")
        }
    }
}
