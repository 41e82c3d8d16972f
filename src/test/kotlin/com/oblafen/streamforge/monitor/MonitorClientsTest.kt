/*
 * Calls the monitor clients directly, with no UI, using an owner token and then a non-owner token.
 * The owner test follows one uploaded problem through the problems list and a dry-run fix, during
 * which its status stays "open". It then resolves the problem: the problem drops out of the
 * default list and reappears with status "resolved" only when resolved problems are included. The
 * non-owner test expects each client to throw its own access exception, and all three carry the
 * same owner-only message.
 */
package com.oblafen.streamforge.monitor

import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class MonitorClientsTest {
    private val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()

    @Before
    fun setUp() = StubServer.ensureStarted()

    @Test
    fun ownerSeesAnUploadedProblemThroughFixDryRunAndResolve() = runBlocking {
        val token = ServerSessions.signInOwner()
        // The random UUID lets single pick out this upload among problems left by other tests.
        val marker = "probe-${UUID.randomUUID()}"
        val upload = DiagnosticUploadClient.upload(app, "java.lang.IllegalStateException: $marker").getOrThrow()
        val problem = upload.problems.single { marker in it.title }
        assertEquals("open", problem.status)

        // Alongside the problem flow, the service list must contain a "diagnostics" entry, and the
        // dashboard must count at least one account and list recent ones.
        assertTrue(ServiceMonitorClient.load(token).services.any { it.id == "diagnostics" })
        val dashboard = UserDashboardClient.load(token)
        assertTrue(dashboard.metrics.accounts >= 1 && dashboard.recentAccounts.isNotEmpty())

        assertTrue(DiagnosticProblemsClient.load(token).problems.any { it.id == problem.id })
        // A dry run returns the problems it would act on, here exactly the one id. The reload that
        // follows shows the problem's status is still "open".
        val dryRun = DiagnosticProblemsClient.fix(token, listOf(problem.id), dryRun = true)
        assertEquals(listOf(problem.id), dryRun.problems.map { it.id })
        assertEquals("open", DiagnosticProblemsClient.load(token).problems.single { it.id == problem.id }.status)

        DiagnosticProblemsClient.resolve(token, listOf(problem.id))
        // After resolve, the default load leaves the problem out. Loading with includeResolved set
        // to true brings it back with status "resolved".
        assertFalse(DiagnosticProblemsClient.load(token).problems.any { it.id == problem.id })
        val all = DiagnosticProblemsClient.load(token, includeResolved = true).problems
        assertEquals("resolved", all.single { it.id == problem.id }.status)
    }

    @Test
    fun nonOwnerIsRefusedByEveryOwnerPage() {
        // signInNew creates and signs in a fresh non-owner account. token() then reads that
        // account's session token for the direct client calls.
        ServerSessions.signInNew("monitor")
        val token = ServerSessions.token()
        val owner = "This page is available only to the Cinemize owner."
        assertEquals(owner, assertThrows(ServiceMonitorAccessException::class.java) { runBlocking { ServiceMonitorClient.load(token) } }.message)
        assertEquals(owner, assertThrows(UserDashboardAccessException::class.java) { runBlocking { UserDashboardClient.load(token) } }.message)
        assertEquals(owner, assertThrows(DiagnosticAccessException::class.java) { runBlocking { DiagnosticProblemsClient.load(token) } }.message)
        // The id "x" does not need to exist: the call is expected to fail with the access
        // exception, not with a lookup error.
        assertThrows(DiagnosticAccessException::class.java) { runBlocking { DiagnosticProblemsClient.fix(token, listOf("x"), dryRun = true) } }
    }
}
