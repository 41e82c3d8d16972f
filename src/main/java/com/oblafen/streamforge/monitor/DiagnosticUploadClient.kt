/*
 * Uploads a diagnostic report to a fixed endpoint on the IO dispatcher and returns the server's
 * upload id, problem count and parsed problems. The stored sign-in token authorizes the request.
 * The payload bundles device and Android details, a note capped at 500 characters and the last
 * 100,000 characters of the crash logger's report. Failures raised inside the block come back as a
 * failed Result instead of being thrown.
 */
package com.oblafen.streamforge.monitor

import android.content.Context
import android.os.Build
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.auth.SecureTokenStore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DiagnosticUploadClient {
    private const val ENDPOINT = "https://diagnostics-api.example/diagnostics/report"

    suspend fun upload(context: Context, note: String = ""): Result<DiagnosticUploadResult> = withContext(Dispatchers.IO) {
        runCatching {
            val appContext = context.applicationContext
            // Without a stored token the upload stops with an IllegalStateException before any
            // network call.
            val token = SecureTokenStore(appContext).load()
                ?: error("Sign in before uploading a diagnostic report")
            val uploadId = UUID.randomUUID().toString()
            val payload = JSONObject()
                .put("id", uploadId)
                .put("kind", "phone-diagnostic-report")
                .put("source", "phone")
                .put("versionName", "1.0.485")
                .put("versionCode", 485)
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("android", "${Build.VERSION.RELEASE} SDK ${Build.VERSION.SDK_INT}")
                .put("note", note.take(500))
                .put("report", CrashLogger.diagnosticReport().takeLast(100_000))
            val (status, body) = postJson(ENDPOINT, token, payload)
            // Auth statuses raise DiagnosticAccessException instead of the IllegalStateException
            // used for other failures, and 403 and 401 get different messages.
            if (status == 401 || status == 403) {
                throw DiagnosticAccessException(
                    if (status == 403) "Upload was rejected for this account."
                    else "Your Cinemize session could not be verified. Sign in again and retry.",
                )
            }
            if (status !in 200..299) {
                // The server's error field is used when the body is JSON with a non-blank one.
                // Otherwise status 500, for example, gives "Diagnostic upload failed (500)".
                val error = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty()
                error(error.ifBlank { "Diagnostic upload failed ($status)" })
            }
            // A 2xx body that isn't valid JSON makes JSONObject throw, which also ends in a failed
            // Result. A missing problemCount reads as 0.
            val json = JSONObject(body)
            DiagnosticUploadResult(
                // Fall back to the locally generated id when the server returns none
                uploadId = json.optString("uploadId").ifBlank { uploadId },
                problemCount = json.optInt("problemCount", 0),
                problems = parseProblems(json.optJSONArray("problems")),
            )
        }
    }
}
