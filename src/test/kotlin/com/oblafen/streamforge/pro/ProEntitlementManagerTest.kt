/*
 * Exercises the pro entitlement manager across account switches on the stub server. A new account
 * that refreshes is not pro, and its state source is "server". The owner then grants pro plus the
 * "offline_downloads" feature to that account's email. After signing back in as the account and
 * refreshing, the account sees both. A non-owner's grant comes back with an error in the result
 * rather than a thrown exception, and the account's state stays non-pro.
 */
package com.oblafen.streamforge.pro

import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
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
class ProEntitlementManagerTest {
    private val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()
    /**
     * This is a getter, so each use reads app.proEntitlements at that moment.
     */
    private val pro get() = app.proEntitlements

    @Before
    fun setUp() = StubServer.ensureStarted()

    @Test
    fun ownerGrantsProAndTheAccountSeesItAfterRefresh() = runBlocking {
        // signInNew returns the new account's email. The grant below targets the account by that
        // value, and the result echoes it.
        val user = ServerSessions.signInNew("pro")
        pro.refreshFromServer()
        assertFalse(pro.state.value.proEnabled)
        assertEquals("server", pro.state.value.source)

        ServerSessions.signInOwner()
        // The grant runs under the owner session. Its result holds the saved entitlements: no
        // error, pro enabled, and the target email.
        val granted = pro.adminSetEntitlements(user, true, mapOf("offline_downloads" to true))
        assertNull(granted.error)
        assertTrue(granted.proEnabled)
        assertEquals(user, granted.email)

        // The grant shows in this manager's state only after switching back to the user's session
        // and refreshing from the server.
        ServerSessions.signIn(user)
        pro.refreshFromServer()
        assertTrue(pro.state.value.proEnabled)
        assertEquals(true, pro.state.value.features["offline_downloads"])
    }

    @Test
    fun nonOwnerCannotGrantPro() = runBlocking {
        val user = ServerSessions.signInNew("pro")
        // The refusal arrives as the error text "Owner access required". The follow-up refresh
        // confirms that nothing was granted.
        val refused = pro.adminSetEntitlements(user, true, emptyMap())
        assertEquals("Owner access required", refused.error)
        pro.refreshFromServer()
        assertFalse(pro.state.value.proEnabled)
    }
}
