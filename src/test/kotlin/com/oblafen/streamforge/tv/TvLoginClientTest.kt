/*
 * Exercises the TV's code sign-in through TvLoginClient. start() gets a code and its approval URL,
 * and waitForApproval() polls until the code is approved or has expired. The approved reply is
 * then handed to AccountManager.acceptPasskeySession. approve() plays the phone's part with a raw
 * HTTP POST of the code and the phone's session token. The expiry test shortens the code's
 * lifetime through the stub.tvCodeSeconds system property, which is set only around start().
 */
package com.oblafen.streamforge.tv

import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class TvLoginClientTest {
    private val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()
    private val client = TvLoginClient()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        ServerSessions.waitUntil { app.accountManager.state.value.restored }
    }

    @Test
    fun approvedCodeGivesTheTvTheAccountSession() = runBlocking {
        val accounts = app.accountManager
        assertTrue(accounts.register("tv-${UUID.randomUUID()}@mail.example", "password1", "Ada"))
        // The phone's token is kept so it can be compared with the session the TV ends up with.
        val phoneToken = accounts.sessionTokenForPasskeys()!!
        val accountId = accounts.state.value.accountId

        val session = client.start().getOrThrow()
        assertEquals("https://tv-login.example/approve?code=${session.code}", session.approveUrl)
        // The TV polls while the code is still pending, and the phone approves meanwhile.
        val waiting = async(Dispatchers.IO) { client.waitForApproval(session) }
        // The half-second delay lets the wait start polling while the code is still pending, so
        // the approval arrives mid-wait.
        delay(500)
        assertEquals(200, approve(session.code, phoneToken))
        val approved = waiting.await().getOrThrow()
        // Logging out first means the account state checked next can only come from the TV's
        // approved reply.
        accounts.logout()
        // The TV screen hands the reply to AccountManager as it does for passkeys.
        assertTrue(accounts.acceptPasskeySession(approved))
        assertEquals(accountId, accounts.state.value.accountId)
        // The TV receives its own session token, distinct from the phone's.
        assertTrue(accounts.sessionTokenForPasskeys() != phoneToken)
    }

    @Test
    fun expiredCodeStopsTheWait() = runBlocking {
        System.setProperty("stub.tvCodeSeconds", "1")
        // The property is cleared in finally right after start(), so only this code gets the
        // one-second lifetime and later tests see the default.
        val session = try { client.start().getOrThrow() } finally { System.clearProperty("stub.tvCodeSeconds") }
        // Sleeping 1.5 s outlasts the 1 s lifetime, so the wait must end with the expiry error
        // rather than keep polling.
        Thread.sleep(1_500)
        val result = client.waitForApproval(session)
        assertEquals("TV sign-in code expired", result.exceptionOrNull()?.message)
    }

    /** The phone's side: POST {code, token} to the server's approve route. */
    private fun approve(code: String, token: String): Int {
        val connection = URL("https://tv-login.example/approve").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(JSONObject().put("code", code).put("token", token).toString().toByteArray()) }
        // responseCode waits for the server's reply, and the connection is closed only after the
        // status has been read.
        return connection.responseCode.also { connection.disconnect() }
    }
}
