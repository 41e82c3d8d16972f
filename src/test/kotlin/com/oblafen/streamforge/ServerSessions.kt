package com.oblafen.streamforge

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.auth.AccountManager
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Signs in through the app's own AccountManager, so every client reads the session from SecureTokenStore. */
object ServerSessions {
    const val OWNER_EMAIL = "owner@mail.example"
    const val OWNER_PASSWORD = "owner-password-1"
    const val PASSWORD = "password-123"

    private val accounts: AccountManager
        get() = ApplicationProvider.getApplicationContext<StreamForgeApp>().accountManager

    /** Registers a fresh account and returns its email. */
    fun signInNew(prefix: String): String {
        val email = "$prefix-${UUID.randomUUID()}@mail.example"
        waitUntil { accounts.state.value.restored }
        check(runBlocking { accounts.register(email, PASSWORD, prefix) }) { accounts.state.value.errorMessage.toString() }
        return email
    }

    fun signIn(email: String) = check(runBlocking { accounts.login(email, PASSWORD) })

    /** Signs in as the owner (admin routes), registering the account the first time. Returns the token. */
    fun signInOwner(): String {
        waitUntil { accounts.state.value.restored }
        val ok = runBlocking {
            accounts.login(OWNER_EMAIL, OWNER_PASSWORD) || accounts.register(OWNER_EMAIL, OWNER_PASSWORD, "Owner")
        }
        check(ok) { accounts.state.value.errorMessage.toString() }
        return accounts.sessionTokenForPasskeys()!!
    }

    fun token(): String = accounts.sessionTokenForPasskeys()!!

    /** Polls a StateFlow-driven condition while idling the main looper. */
    fun waitUntil(what: () -> Any? = { null }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition never met: ${what()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
