/*
 * Tests PasskeyClient end to end, using an activity built by Robolectric and the replacement
 * server. Creating a passkey needs a session token from AccountManager. Sign-in needs only the
 * activity and returns session JSON, which AccountManager.acceptPasskeySession turns into a
 * session. setUp starts the server and waits for the account restore before any call.
 */
package com.oblafen.streamforge.auth

import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StubServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import launcher.HostRunner

@RunWith(HostRunner::class)
class PasskeyClientTest {
    private val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()
    private val email = "pk-${UUID.randomUUID()}@mail.example"
    private val client = PasskeyClient()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        ServerSessions.waitUntil { app.accountManager.state.value.restored }
    }

    @Test
    fun createdPasskeySignsInListsAndDeletes() = runBlocking {
        val accounts = app.accountManager
        // A started activity is built because the passkey calls take one.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertTrue(accounts.register(email, "password1", "Ada"))
        val accountId = accounts.state.value.accountId
        val token = accounts.sessionTokenForPasskeys()!!

        val created = client.createPasskey(activity, token)
        assertTrue(created.message, created.success)
        val listed = client.listPasskeys(token)
        // listPasskeys returns a pair of the passkeys and an error, and the error must be null
        // here.
        assertEquals(null, listed.second)
        val passkey = listed.first.single()
        assertTrue(passkey.createdAt != null)

        accounts.logout()
        // With no session, sign-in uses the device key and returns session JSON for the same
        // account.
        val signedIn = client.signIn(activity)
        assertTrue(signedIn.message, signedIn.success)
        assertTrue(accounts.acceptPasskeySession(signedIn.sessionJson!!))
        assertEquals(accountId, accounts.state.value.accountId)
        val newToken = accounts.sessionTokenForPasskeys()!!
        // Signing in with the passkey sets lastUsedAt on the stored passkey.
        assertTrue(client.listPasskeys(newToken).first.single().lastUsedAt != null)

        assertTrue(client.deletePasskey(newToken, passkey.id).success)
        assertEquals(emptyList<StreamForgePasskey>(), client.listPasskeys(newToken).first)
        // Deleting the same id a second time reports it as not found.
        assertEquals(PasskeyActionResult(false, "Passkey not found"), client.deletePasskey(newToken, passkey.id))
        // The device still holds the key, but the server no longer accepts it.
        assertEquals(PasskeyActionResult(false, "This passkey is not registered"), client.signIn(activity))
    }

    @Test
    fun passkeyCallsFailWithoutADeviceKeyOrASession() = runBlocking {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Sign-in is expected to fail here. Creation with a token the server never issued is
        // refused as needing sign-in.
        val result = client.signIn(activity)
        assertFalse(result.success)
        assertEquals("No Cinemize passkey was found on this device", result.message)
        assertEquals(PasskeyActionResult(false, "Sign in required"), client.createPasskey(activity, "not-a-session"))
    }
}
