/*
 * Checks TvPlaybackDiagnostics. uploadFailure sends a playback failure report for the signed-in
 * user and returns its id. It refuses when signed out, or when automatic diagnostic upload is
 * turned off in CrashLogger. The sanitize helpers strip secrets from the stream URL, the request
 * headers and the player log. upload() sends the same failing-stream report every time, with a
 * secret path segment, a token query parameter and an Authorization header in it.
 */
package com.oblafen.streamforge.tv

import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class TvPlaybackDiagnosticsTest {
    private val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()

    @Before
    fun setUp() = StubServer.ensureStarted()

    private fun upload() = runBlocking {
        TvPlaybackDiagnostics.uploadFailure(
            app, "MPV failed to open the stream", "https://debrid.example/resolve/SECRET/file.mkv?token=abc",
            "Example Streams", mapOf("Authorization" to "Bearer abc"), mpvLog = "open token=abc",
        )
    }

    @Test
    fun playbackFailureUploadsForTheSignedInUser() {
        ServerSessions.signInNew("tvdiag")
        val id = upload().getOrThrow()
        // A successful upload yields a non-blank id for the stored report.
        assertTrue(id.isNotBlank())
    }

    @Test
    fun uploadIsSkippedWhenTurnedOffOrSignedOut() {
        // Before signInNew runs, the upload is refused for lack of a session.
        assertEquals("Diagnostic upload requires a signed-in session", upload().exceptionOrNull()?.message)
        CrashLogger.setAutoUploadDiagnosticsEnabled(false)
        try {
            ServerSessions.signInNew("tvdiag")
            assertEquals("Automatic diagnostic upload is turned off", upload().exceptionOrNull()?.message)
        } finally {
            // The setting is restored in finally, so later uploads are not refused.
            CrashLogger.setAutoUploadDiagnosticsEnabled(true)
        }
    }

    @Test
    fun secretsAreRedactedBeforeUpload() {
        // The path segment after resolve is replaced, and the query string is dropped entirely.
        assertEquals("https://debrid.example/resolve/[REDACTED]/file.mkv",
            TvPlaybackDiagnostics.sanitizeUrl("https://debrid.example/resolve/SECRET/file.mkv?token=abc"))
        // Authorization and X-Api-Key values are replaced, while Referer passes through unchanged.
        assertEquals(mapOf("Authorization" to "[REDACTED]", "X-Api-Key" to "[REDACTED]", "Referer" to "r"),
            TvPlaybackDiagnostics.sanitizeHeaders(mapOf("Authorization" to "Bearer abc", "X-Api-Key" to "k", "Referer" to "r")))
        // In the log, "token=abc" becomes "token: [REDACTED]" and the text after it is kept.
        assertEquals("open token: [REDACTED] ok", TvPlaybackDiagnostics.sanitizeMpvLog("open token=abc ok"))
    }
}
