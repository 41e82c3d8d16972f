/*
 * Runs the update manager against the stub server. A signed-in check with the "tv" argument finds
 * release 486, then downloads an APK whose SHA-256 matches the release and is exposed through a
 * content URI. A check without signing in reports an error asking the user to sign in and finds no
 * release.
 */
package com.oblafen.streamforge.update

import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.ServerSessions.waitUntil
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class AppUpdateManagerTest {
    private val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()

    @Before
    fun setUp() = StubServer.ensureStarted()

    @Test
    fun checkFindsTheTvReleaseAndDownloadsAVerifiedApk() {
        ServerSessions.signInNew("update")
        // As TvActivity builds it.
        val manager = AppUpdateManager(app, "tv")
        manager.checkForUpdates()
        // The wait ends on either outcome, so a failed check shows up at the next line's !! rather
        // than only as a timeout.
        waitUntil({ manager.state.value }) { manager.state.value.latest != null || manager.state.value.error != null }
        val latest = manager.state.value.latest!!
        assertEquals(486L, latest.versionCode)
        assertEquals("1.0.486-tv", latest.versionName)
        assertTrue(manager.state.value.updateAvailable)

        manager.downloadUpdate()
        waitUntil({ manager.state.value }) { manager.state.value.downloadedUri != null || manager.state.value.error != null }
        assertNull(manager.state.value.error)
        assertEquals(100, manager.state.value.downloadProgress)
        val apk = File(app.cacheDir, "updates/Cinemize-1.0.486-tv.apk")
        // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a", the form the
        // release's sha256 is compared in.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(latest.sha256, sha)
        // The cached file is handed out through a content URI under the ota.files authority,
        // keeping the same relative path.
        assertEquals("content://com.oblafen.streamforge.ota.files/updates/Cinemize-1.0.486-tv.apk", manager.state.value.downloadedUri.toString())
    }

    @Test
    fun checkWithoutSessionReportsSignIn() {
        // No account is signed in within this test before the check.
        val manager = AppUpdateManager(app)
        manager.checkForUpdates()
        waitUntil({ manager.state.value }) { manager.state.value.error != null }
        assertEquals("Sign in to Cinemize before checking for updates", manager.state.value.error)
        assertNull(manager.state.value.latest)
    }
}
