/*
 * Sends an Android TV playback failure report to a diagnostics endpoint, with secrets removed from
 * the stream URL, request headers and mpv log. uploadFailure runs on the IO dispatcher and wraps
 * every step in runCatching. A disabled setting, a missing token, a network error or a non-2xx
 * status therefore comes back as a failed Result rather than a thrown exception. The three
 * sanitize helpers are pure functions called while the JSON payload is built. On success the
 * Result holds the random report id that was also sent in the payload.
 */
package com.oblafen.streamforge.tv

import android.content.Context
import android.os.Build
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.auth.SecureTokenStore
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Uploads Android TV playback failures to the diagnostic endpoint.
 *
 * Stream URLs, headers and tokens are redacted before leaving the device.
 */
object TvPlaybackDiagnostics {
    private const val ENDPOINT = "https://diagnostics-worker.example/diagnostics/playback"

    suspend fun uploadFailure(
        context: Context,
        error: String,
        streamUrl: String,
        sourceName: String?,
        requestHeaders: Map<String, String>,
        mpvLog: String = ""
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Never upload when the user turned auto-diagnostics off.
            if (!CrashLogger.isAutoUploadDiagnosticsEnabled()) {
                CrashLogger.log("TV diagnostic auto-upload skipped (turned off in Settings → Diagnostics)")
                throw IllegalStateException("Automatic diagnostic upload is turned off")
            }
            // A null token means no signed-in session, so the call fails here before any report is
            // built or any connection is opened.
            val token = SecureTokenStore(context.applicationContext).load()
                ?: throw IllegalStateException("Diagnostic upload requires a signed-in session")
            // A fresh id is made on each call and returned on success, so the caller can match
            // this upload to the report sent.
            val id = UUID.randomUUID().toString()
            // The whole report is trimmed to its last 100,000 characters, which keeps the mpv
            // trace at the end. The trace itself was already cut to 80,000 characters.
            val fullReport = buildString {
                append(CrashLogger.diagnosticReport())
                if (mpvLog.isNotBlank()) {
                    append("\n\n===== MPV PLAYBACK TRACE =====\n")
                    append(sanitizeMpvLog(mpvLog))
                }
            }.takeLast(100_000)
            val payload = JSONObject()
                .put("id", id)
                .put("kind", "tv-playback-failure")
                .put("versionName", "1.0.485")
                .put("versionCode", 485)
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("android", "${Build.VERSION.RELEASE} SDK ${Build.VERSION.SDK_INT}")
                .put("sourceName", sourceName.orEmpty().take(160))
                .put("stream", sanitizeUrl(streamUrl))
                .put("headers", JSONObject(sanitizeHeaders(requestHeaders)))
                .put("error", error.take(4_000))
                .put("report", fullReport)

            val connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Timeouts are in milliseconds: 15 seconds to connect and 20 seconds to read the
                // response.
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            // Reading responseCode completes the request. The finally block disconnects even when
            // the write or the status check throws.
            try {
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                // Any status outside 2xx, such as 401 or 500, becomes a failed Result that carries
                // the code.
                if (code !in 200..299) throw IllegalStateException("Diagnostic upload failed: HTTP $code")
            } finally {
                connection.disconnect()
            }
            id
        }
    }

    /**
     * Matching is a case-insensitive substring test on the header name, so "X-Api-Key" and
     * "Set-Cookie" are redacted. Every other value is kept but cut to 500 characters.
     */
    internal fun sanitizeHeaders(headers: Map<String, String>): Map<String, String> =
        headers.mapValues { (name, value) ->
            when {
                name.contains("authorization", ignoreCase = true) ||
                    name.contains("cookie", ignoreCase = true) ||
                    name.contains("token", ignoreCase = true) ||
                    name.contains("key", ignoreCase = true) -> "[REDACTED]"
                else -> value.take(500)
            }
        }

    internal fun sanitizeMpvLog(raw: String): String {
        val bounded = raw.takeLast(80_000)
        // Authorization and cookie values run to a comma or line end; other secrets end at a comma
        // or whitespace, e.g. "token=abc123" becomes "token: [REDACTED]".
        return bounded
            .replace(
                Regex("(?i)(authorization|cookie)\\s*[:=][^,\\r\\n]*")
            ) { "${it.groupValues[1]}: [REDACTED]" }
            .replace(
                Regex("(?i)(authorization|cookie|x-api-key|api[_-]?key|token)\\s*[:=]\\s*[^,\\s]+")
            ) { "${it.groupValues[1]}: [REDACTED]" }
            .replace(
                Regex("(?i)(https?://[^/\\s]+/(?:resolve|realdebrid|alldebrid|premiumize)/)[^/\\s]+")
            ) { "${it.groupValues[1]}[REDACTED]" }
    }

    internal fun sanitizeUrl(raw: String?): String {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return ""
        return runCatching {
            val parsed = URL(value)
            Regex("(?i)/(resolve|realdebrid|alldebrid|premiumize)/[^/]+").replace(
                "${parsed.protocol}://${parsed.host}${parsed.path.take(500)}"
            ) { "/${it.groupValues[1]}/[REDACTED]" }
        }.getOrElse { "[REDACTED_URL]" }
    }
}
