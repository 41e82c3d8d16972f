/*
 * Helpers that give the social tests signed-in accounts on the shared app. register waits for the
 * account manager's start-up restore, registers a uniquely named account, and wraps its session
 * token and first profile in a TestProfile. use() stores that token and selects that profile,
 * which is how a test switches identity between accounts within one app.
 */
package com.oblafen.streamforge.social

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import com.oblafen.streamforge.auth.SecureTokenStore
import com.oblafen.streamforge.library.LibraryAccountBridge
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** A registered account's session token and first profile; [use] makes it the one the clients read. */
class TestProfile(val app: StreamForgeApp, val token: String, val id: String, val name: String) {
    /**
     * The token is saved first, then the profile is selected. Returning the instance lets register
     * end with use() and hand back the active profile.
     */
    fun use(): TestProfile = apply {
        SecureTokenStore(app).save(token)
        LibraryAccountBridge(app, app.libraryManager).selectProfile(id)
    }
}

object TestProfiles {
    /**
     * Starts the stub server, if it is not already running, before handing out the application.
     */
    fun app(): StreamForgeApp = ApplicationProvider.getApplicationContext<StreamForgeApp>().also { StubServer.ensureStarted() }

    /** Registers a fresh account through AccountManager (after its start-up restore) and leaves it signed in. */
    fun register(app: StreamForgeApp, prefix: String): TestProfile {
        val accounts = app.accountManager
        val deadline = System.currentTimeMillis() + 10_000
        // The loop drains the main looper every 10 ms until restore finishes. If restore takes
        // longer than 10 seconds, check fails with a message.
        while (!accounts.state.value.restored) {
            check(System.currentTimeMillis() < deadline) { "account restore did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The name is the prefix plus the first eight UUID characters, for example "ann" followed
        // by eight hex characters. The email is built from the same name.
        val name = prefix + UUID.randomUUID().toString().take(8)
        // A false result from register fails with the account manager's error message.
        check(runBlocking { accounts.register("$name@mail.example", "password123", name) }) { accounts.state.value.errorMessage.toString() }
        // The token is read back from the store that register just wrote, and the profile is the
        // account's first one.
        return TestProfile(app, SecureTokenStore(app).load()!!, accounts.state.value.profiles.first().id, name).use()
    }
}
