/*
 * Drives the app's AccountManager through register, login, logout, session refresh, profiles,
 * password change, password reset and account deletion, against the replacement server. setUp
 * waits for the manager's background restore before any call. Failures are read back from
 * state.value.errorMessage after a false return. Two tests build a second AccountManager on the
 * same app to show that the session and the chosen profile survive a restart through stored state.
 */
package com.oblafen.streamforge.auth

import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StubServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class AccountManagerTest {
    private val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()
    /**
     * A fresh UUID for each test instance keeps each test's account apart from the others on the
     * same server.
     */
    private val email = "am-${UUID.randomUUID()}@mail.example"
    private lateinit var accounts: AccountManager

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        accounts = app.accountManager
        // The constructor restores in the background; wait so it cannot overwrite a later sign-in.
        ServerSessions.waitUntil { accounts.state.value.restored }
    }

    @Test
    fun registerSignsInAndANewManagerRestoresTheSession() = runBlocking {
        assertTrue(accounts.register(email, "password1", "Ada"))
        val state = accounts.state.value
        assertTrue(state.isSignedIn)
        assertEquals(email, state.email)
        assertEquals(listOf("Ada"), state.profiles.map { it.name })
        assertEquals(state.profiles.single().id, state.activeProfileId)

        // A second manager starts with no in-memory state, so its signed-in state can only come
        // from the stored session. Waiting for both restored and not loading lets the restore
        // finish first.
        val restored = AccountManager(app)
        ServerSessions.waitUntil { restored.state.value.restored && !restored.state.value.loading }
        assertTrue(restored.state.value.isSignedIn)
        assertEquals(state.accountId, restored.state.value.accountId)
    }

    @Test
    fun loginRejectsAWrongPasswordAndLogoutRevokesTheServerSession() = runBlocking {
        assertTrue(accounts.register(email, "password1", "Ada"))
        accounts.logout()
        // After logout, a wrong password must fail with the server's message and leave the manager
        // signed out.
        assertFalse(accounts.login(email, "wrong-password"))
        assertEquals("Wrong email or password", accounts.state.value.errorMessage)
        assertFalse(accounts.state.value.isSignedIn)

        assertTrue(accounts.login(email, "password1"))
        assertTrue(accounts.refreshSession())
        // The token is kept so it can be written back into SecureTokenStore after logout.
        val token = accounts.sessionTokenForPasskeys()!!
        accounts.logout()
        assertFalse(accounts.state.value.isSignedIn)
        assertNull(accounts.sessionTokenForPasskeys())
        // The revoked token gets 401 from /auth/me, which drops it.
        SecureTokenStore(app).save(token)
        // The refresh then fails and clears the token again, so the revoked token does not stay in
        // the store.
        assertFalse(accounts.refreshSession())
        assertNull(accounts.sessionTokenForPasskeys())
    }

    @Test
    fun profilesAreCreatedSelectedAndDeleted() = runBlocking {
        assertTrue(accounts.register(email, "password1", "Ada"))
        val first = accounts.state.value.profiles.single().id
        // A two-digit PIN is refused with a message. The four-digit PIN below succeeds, and the
        // new profile becomes active.
        assertFalse(accounts.createProfile("Kids", pin = "12"))
        assertEquals("PIN must be 4 digits", accounts.state.value.errorMessage)
        assertTrue(accounts.createProfile("Kids", pin = "1234"))
        val kids = accounts.state.value.profiles.single { it.name == "Kids" }
        assertTrue(kids.hasPin)
        assertEquals(kids.id, accounts.state.value.activeProfileId)

        accounts.selectProfile("no-such-profile")
        assertEquals(kids.id, accounts.state.value.activeProfileId)
        accounts.selectProfile(first)
        assertEquals(first, accounts.state.value.activeProfileId)

        // A refresh from the server keeps both profiles and the locally selected one.
        assertTrue(accounts.refreshSession())
        assertEquals(2, accounts.state.value.profiles.size)
        assertEquals(first, accounts.state.value.activeProfileId)

        assertTrue(accounts.deleteProfile(first))
        assertEquals(listOf(kids.id), accounts.state.value.profiles.map { it.id })
        assertEquals(kids.id, accounts.state.value.activeProfileId)
        assertFalse(accounts.deleteProfile(kids.id))
        assertEquals("An account keeps at least one profile", accounts.state.value.errorMessage)
    }

    @Test
    fun aRestartKeepsTheProfileChosenBefore() = runBlocking {
        assertTrue(accounts.register(email, "password1", "Ada"))
        assertTrue(accounts.createProfile("Kids", pin = "1234"))
        val kids = accounts.state.value.activeProfileId
        // A fresh manager restores the last active profile (the created one), not the first.
        val restarted = AccountManager(app)
        ServerSessions.waitUntil { restarted.state.value.restored }
        assertEquals(kids, restarted.state.value.activeProfileId)
    }

    @Test
    fun changePasswordNeedsTheCurrentOneAndReplacesIt() = runBlocking {
        assertTrue(accounts.register(email, "password1", "Ada"))
        // A wrong current password fails with a message. The right one changes the password
        // without ending the session.
        assertFalse(accounts.changePassword("wrong-password", "password2"))
        assertEquals("Current password is incorrect", accounts.state.value.errorMessage)
        assertTrue(accounts.changePassword("password1", "password2"))
        assertTrue(accounts.state.value.isSignedIn)
        accounts.logout()
        assertFalse(accounts.login(email, "password1"))
        assertTrue(accounts.login(email, "password2"))
    }

    @Test
    fun passwordResetCodeFromTheServerSetsANewPasswordAndSignsOut() = runBlocking {
        assertTrue(accounts.register(email, "password1", "Ada"))
        // The server prints the code on its console (this JVM's standard output).
        val console = ByteArrayOutputStream()
        // System.out is swapped for a buffer only around the request. The finally block restores
        // it, so later output still reaches the console even if the call throws.
        val out = System.out
        System.setOut(PrintStream(console, true))
        try {
            assertTrue(accounts.requestPasswordReset(email))
        } finally {
            System.setOut(out)
        }
        // The reset code is the six digits on the captured console line for this email.
        val code = Regex("password reset code for ${Regex.escape(email)}: (\\d{6})").find(console.toString())!!.groupValues[1]
        // Any six-digit value other than the real code works as the wrong one. "111111" is used
        // only when the real code is "000000".
        val wrong = if (code == "000000") "111111" else "000000"

        assertFalse(accounts.confirmPasswordReset(email, wrong, "password2"))
        assertEquals("Invalid or expired reset code", accounts.state.value.errorMessage)
        assertTrue(accounts.state.value.isSignedIn)

        assertTrue(accounts.confirmPasswordReset(email, code, "password2"))
        // A successful reset signs out and clears the stored token.
        assertFalse(accounts.state.value.isSignedIn)
        assertNull(accounts.sessionTokenForPasskeys())
        assertTrue(accounts.login(email, "password2"))
    }

    @Test
    fun deleteAccountNeedsThePasswordAndRemovesTheAccount() = runBlocking {
        assertTrue(accounts.register(email, "password1", "Ada"))
        // A wrong password keeps both the account and the session.
        assertFalse(accounts.deleteAccount("wrong-password"))
        assertEquals("Password is incorrect", accounts.state.value.errorMessage)
        assertTrue(accounts.state.value.isSignedIn)
        assertTrue(accounts.deleteAccount("password1"))
        assertFalse(accounts.state.value.isSignedIn)
        assertFalse(accounts.login(email, "password1"))
    }
}

