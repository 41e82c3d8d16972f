/*
 * Fetches the owner-only user dashboard with a bearer token and turns the JSON reply into a
 * UserDashboardSnapshot. load moves to the IO dispatcher and calls request for the raw status and
 * body. It maps 401 and 403 to UserDashboardAccessException and other non-2xx codes to
 * IllegalStateException, then parses the metrics and recent accounts. The object keeps no state
 * between calls.
 */
package com.oblafen.streamforge.monitor

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UserDashboardClient {
    private const val ENDPOINT = "https://streamforge-monitor.example/admin/user-dashboard"

    /**
     * Callers can invoke this from the main thread because withContext moves the blocking
     * connection onto Dispatchers.IO. An IOException from request, or a JSONException from a
     * malformed success body, propagates to the caller.
     */
    suspend fun load(token: String): UserDashboardSnapshot = withContext(Dispatchers.IO) {
        val (status, text) = request(token)
        // Auth failures get their own exception type so callers can show its message to the user.
        // A 403 means the session was accepted but is not allowed here; a 401 means the session
        // itself failed.
        if (status == 401 || status == 403) {
            throw UserDashboardAccessException(
                if (status == 403) {
                    "This page is available only to the Cinemize owner."
                } else {
                    "Your Cinemize session could not be verified. Return to Settings and try again."
                }
            )
        }
        if (status !in 200..299) {
            // The error body may be empty or not JSON, and runCatching turns that into an empty
            // message. For example, a 500 with an HTML body ends in "User dashboard request failed
            // (500)".
            val message = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
            error(message.ifBlank { "User dashboard request failed ($status)" })
        }

        val root = JSONObject(text)
        // A missing metrics object becomes an empty one, so every optInt below falls back to 0.
        // Several fields read differently named keys; for example, signedTitleVisits reads
        // "videosWatched".
        val metrics = root.optJSONObject("metrics") ?: JSONObject()
        val parsedMetrics = UserDashboardMetrics(
            accounts = metrics.optInt("accounts"),
            profiles = metrics.optInt("profiles"),
            signups7d = metrics.optInt("signups7d"),
            signups30d = metrics.optInt("signups30d"),
            activeSessions = metrics.optInt("activeSessions"),
            activeAccounts7d = metrics.optInt("activeAccounts7d"),
            friendships = metrics.optInt("friendships"),
            follows = metrics.optInt("follows"),
            pendingFriendRequests = metrics.optInt("pendingFriendRequests"),
            titleRatings = metrics.optInt("ratings"),
            passkeys = metrics.optInt("passkeys"),
            accountsWithPasskeys = metrics.optInt("accountsWithPasskeys"),
            signedTitleVisits = metrics.optInt("videosWatched"),
            movieVisits = metrics.optInt("moviesWatched"),
            seriesVisits = metrics.optInt("seriesWatched"),
            signedVisits7d = metrics.optInt("videosWatched7d"),
            signedVisits30d = metrics.optInt("videosWatched30d"),
            currentSignedWatchers = metrics.optInt("currentlyWatching"),
        )

        // optString returns an empty string for a missing key, and takeIf turns that (or a blank
        // value) into a null generatedAt.
        UserDashboardSnapshot(
            generatedAt = root.optString("updatedAt").takeIf { it.isNotBlank() },
            metrics = parsedMetrics,
            recentAccounts = parseAccounts(root.optJSONArray("recentAccounts")),
        )
    }

    private fun parseAccounts(array: JSONArray?): List<UserDashboardAccount> {
        if (array == null) return emptyList()
        val accounts = mutableListOf<UserDashboardAccount>()
        for (index in 0 until array.length()) {
            // Entries that are not objects are skipped instead of failing the whole list. Missing
            // fields become empty strings.
            val item = array.optJSONObject(index) ?: continue
            accounts += UserDashboardAccount(
                id = item.optString("id"),
                email = item.optString("email"),
                displayName = item.optString("displayName"),
                createdAt = item.optString("createdAt"),
            )
        }
        return accounts
    }

    @Throws(IOException::class)
    private fun request(token: String): Pair<Int, String> {
        val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // Timeouts are in milliseconds: 12 s to connect and 20 s for each read.
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        return try {
            // Reading responseCode sends the request. An HTTP error status does not throw here, so
            // error bodies must come from errorStream below.
            val status = connection.responseCode
            val text = if (status in 200..299) {
                connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            status to text
        } finally {
            // Disconnecting in finally releases the connection even when reading the body throws.
            connection.disconnect()
        }
    }
}
