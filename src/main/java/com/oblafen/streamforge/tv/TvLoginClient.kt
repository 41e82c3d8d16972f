/*
 * Runs a TV device sign-in: start POSTs to a fixed endpoint and parses a code, approval URL and
 * poll URL into a TvLoginSession, which waitForApproval then polls. Both calls run on the IO
 * dispatcher and turn any thrown error into a failed Result.
 */
package com.oblafen.streamforge.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

private const val TV_LOGIN_ENDPOINT =
    "https://tv-login.example"

class TvLoginClient {
    suspend fun start(): Result<TvLoginSession> = withContext(Dispatchers.IO) {
        // A missing JSON key makes getString throw, so the Result fails rather than holding a
        // partial session.
        runCatching {
            val connection = URL("$TV_LOGIN_ENDPOINT/start")
                .openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            try {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                TvLoginSession(
                    code = json.getString("code"),
                    approveUrl = json.getString("approveUrl"),
                    pollUrl = json.getString("pollUrl")
                )
            } finally {
                connection.disconnect()
            }
        }
    }

    suspend fun waitForApproval(session: TvLoginSession): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Poll up to 120 times, two seconds apart, until the code is no longer pending.
            repeat(120) {
                val connection = URL(session.pollUrl).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                try {
                    val status = connection.responseCode
                    val response = (if (status in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    })?.bufferedReader()?.use { it.readText() }.orEmpty()

                    // Only a 2xx body whose status is not pending ends polling, returning the raw
                    // JSON; a body with no status field gives an empty string and also ends it.
                    if (status in 200..299 && JSONObject(response).optString("status") != "pending") {
                        return@runCatching response
                    }
                    // A 410 fails at once; any other non-2xx status just waits and retries.
                    if (status == HttpURLConnection.HTTP_GONE) {
                        error("TV sign-in code expired")
                    }
                } finally {
                    connection.disconnect()
                }

                delay(2_000)
            }

            // Reached after 120 attempts, about four minutes of delays plus request time.
            error("TV sign-in timed out")
        }
    }
}
