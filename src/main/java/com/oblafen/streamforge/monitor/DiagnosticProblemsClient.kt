/*
 * Calls the admin diagnostic-problems endpoints on the IO dispatcher: load fetches a snapshot, fix
 * requests a fix or a dry run, and resolve marks problems resolved or dismissed. Every call goes
 * through request, which sends the bearer token and returns the status code with the body. Status
 * 401 or 403 becomes DiagnosticAccessException. Any other non-2xx code becomes
 * IllegalStateException, carrying the server's error text or a fallback. Successful bodies are
 * turned into DiagnosticProblemsSnapshot, and their problem arrays go through parseProblems.
 */
package com.oblafen.streamforge.monitor

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object DiagnosticProblemsClient {
    private const val BASE = "https://streamforge-monitor.example/admin/diagnostic-problems"

    suspend fun load(token: String, includeResolved: Boolean = false): DiagnosticProblemsSnapshot = withContext(Dispatchers.IO) {
        // Resolved problems are asked for only when includeResolved is set; otherwise the plain
        // base URL is used.
        val url = if (includeResolved) "$BASE?includeResolved=1" else BASE
        val (code, body) = getJson(url, token)
        // The two messages tell an account that isn't the owner (403) apart from a session that
        // failed verification (401).
        if (code == 401 || code == 403) {
            throw DiagnosticAccessException(
                if (code == 403) {
                    "This page is available only to the Cinemize owner."
                } else {
                    "Your Cinemize session could not be verified. Return to Settings and try again."
                },
            )
        }
        if (code !in 200..299) {
            // If the body isn't JSON or has no error field, the result is blank, so the message
            // falls back to one with the code, e.g. "Diagnostic problems request failed (500)".
            throw IllegalStateException(runCatching { JSONObject(body).optString("error") }.getOrDefault("").ifBlank {
                "Diagnostic problems request failed ($code)"
            })
        }
        val json = JSONObject(body)
        // This is null when the key is missing or isn't an array, and it is passed on as is.
        val problemsArray = json.optJSONArray("problems")
        DiagnosticProblemsSnapshot(
            updatedAt = json.optString("updatedAt").takeIf { it.isNotBlank() },
            count = json.optInt("count", 0),
            cursorFixConfigured = json.optBoolean("cursorFixConfigured", false),
            // Older responses only report cursorFixConfigured
            webhookUrlConfigured = json.optBoolean("webhookUrlConfigured", json.optBoolean("cursorFixConfigured", false)),
            webhookTokenConfigured = json.optBoolean("webhookTokenConfigured", false),
            problems = parseProblems(problemsArray),
        )
    }

    // A dry run asks the server what would be sent without changing any problem.
    suspend fun fix(token: String, problemIds: List<String>, dryRun: Boolean = false): DiagnosticProblemsSnapshot = withContext(Dispatchers.IO) {
        // The body is sent as {"problemIds": [...], "dryRun": true|false}.
        val payload = JSONObject().put("problemIds", JSONArray(problemIds)).put("dryRun", dryRun)
        val (code, body) = postJson("$BASE/fix", token, payload)
        if (code == 401 || code == 403) {
            throw DiagnosticAccessException(if (code == 403) "Fix is available only to the Cinemize owner." else "Your Cinemize session could not be verified.")
        }
        if (code !in 200..299) {
            throw IllegalStateException(runCatching { JSONObject(body).optString("error") }.getOrDefault("").ifBlank {
                "Fix request failed ($code)"
            })
        }
        val json = JSONObject(body)
        val problemsArray = json.optJSONArray("problems")
        // The fix response carries no configuration flags, so all three are set true and updatedAt
        // is null. The count falls back to the number of ids sent, e.g. 3 ids give 3.
        DiagnosticProblemsSnapshot(
            updatedAt = null,
            count = json.optInt("requested", problemIds.size),
            cursorFixConfigured = true,
            webhookUrlConfigured = true,
            webhookTokenConfigured = true,
            problems = parseProblems(problemsArray),
            agentUrl = json.optString("agentUrl").ifBlank { "https://cursor.com/agents" },
        )
    }

    /**
     * Returns nothing on success; the body is read only to build an error message.
     */
    suspend fun resolve(token: String, problemIds: List<String>, dismiss: Boolean = false) = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("problemIds", JSONArray(problemIds))
            .put("status", if (dismiss) "dismissed" else "resolved")
        val (code, body) = postJson("$BASE/resolve", token, payload)
        // Unlike load and fix, 401 and 403 share one message here.
        if (code == 401 || code == 403) throw DiagnosticAccessException("Owner access required")
        if (code !in 200..299) {
            throw IllegalStateException(runCatching { JSONObject(body).optString("error") }.getOrDefault("").ifBlank {
                "Resolve request failed ($code)"
            })
        }
    }
}

/**
 * GET with no payload, so request skips writing a body.
 */
internal fun getJson(url: String, token: String): Pair<Int, String> = request(url, token, "GET", null)

/**
 * POST, with the payload written as UTF-8 JSON.
 */
internal fun postJson(url: String, token: String, payload: JSONObject): Pair<Int, String> = request(url, token, "POST", payload)

// Returns the status code and the response body; for non-2xx codes the error body is read instead.
private fun request(url: String, token: String, method: String, payload: JSONObject?): Pair<Int, String> {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        // Timeouts are in milliseconds: 12 s to connect and 20 s to read.
        connectTimeout = 12_000
        readTimeout = 20_000
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Authorization", "Bearer $token")
    }
    try {
        if (payload != null) {
            // doOutput has to be set before outputStream is used to write the body.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        }
        // Reading responseCode sends the request if it hasn't been sent yet, and waits for the
        // status line.
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        // errorStream can be null, for instance when there is no body, and then the body is an
        // empty string.
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        return code to body
    } finally {
        // Runs on both return and exception, so the connection is released on every path.
        connection.disconnect()
    }
}
