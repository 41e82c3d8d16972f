/*
 * Fetches a service usage report from one fixed HTTPS endpoint using a bearer token, and parses
 * the JSON into a ServiceMonitorSnapshot. Both public calls run the blocking request helper on
 * Dispatchers.IO, so they can be called from any coroutine. canAccess only checks for status 200.
 * load turns non-2xx codes into exceptions before it parses anything.
 */
package com.oblafen.streamforge.monitor

import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.bufferedReader
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ServiceMonitorClient {
    private const val ENDPOINT =
        "https://service-monitor.example/admin/service-monitor"

    /**
     * Any other code yields false, even other 2xx codes such as 204. I/O errors thrown by request
     * propagate instead of returning false.
     */
    suspend fun canAccess(token: String): Boolean = withContext(Dispatchers.IO) {
        request(token).first == HttpURLConnection.HTTP_OK
    }

    suspend fun load(token: String): ServiceMonitorSnapshot = withContext(Dispatchers.IO) {
        val (code, body) = request(token)
        // Auth failures are checked before the general 2xx test, so they get their own exception
        // type and a fixed message instead of the server's error text.
        if (code == 401 || code == 403) {
            throw ServiceMonitorAccessException(
                if (code == 403) "This page is available only to the Cinemize owner."
                else "Your Cinemize session could not be verified. Return to Settings and try again."
            )
        }
        // The message comes from the body's "error" field. If the body is unparseable or blank, a
        // 500 gives "Service Monitor request failed (500)".
        if (code !in 200..299) {
            throw IllegalStateException(
                runCatching { JSONObject(body).optString("error") }
                    .getOrNull()
                    .orEmpty()
                    .ifBlank { "Service Monitor request failed ($code)" }
            )
        }

        val json = JSONObject(body)
        val items = json.optJSONArray("services")
        val services = buildList {
            if (items != null) {
                for (index in 0 until items.length()) {
                    // Array entries that are not objects are skipped. A missing "services" array
                    // gives an empty list rather than an error.
                    val item = items.optJSONObject(index) ?: continue
                    add(
                        ServiceMonitorItem(
                            id = item.optString("id"),
                            name = item.optString("name", "Service"),
                            status = item.optString("status", "unavailable"),
                            used = item.optString("used", "Unavailable"),
                            included = item.optString("included", "Unavailable"),
                            remaining = item.optString("remaining", "Unavailable"),
                            percentage = if (item.isNull("percentage")) {
                                // isNull is true for both an absent key and an explicit JSON null,
                                // where optDouble would give NaN instead.
                                null
                            } else {
                                item.optDouble("percentage")
                            },
                            estimatedCost = item.optString("estimatedCost", "Unavailable"),
                            billingBehavior = item.optString("billingBehavior", "unknown"),
                            message = item.optString("message"),
                            source = item.optString("source", "unknown"),
                        )
                    )
                }
            }
        }

        ServiceMonitorSnapshot(
            overallStatus = json.optString("overallStatus", "attention"),
            updatedAt = json.optString("updatedAt").ifBlank { null },
            services = services,
        )
    }

    // Returns the status code and the response body; for non-2xx codes the error body is read instead.
    private fun request(token: String): Pair<Int, String> {
        val connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            val code = connection.responseCode
            // Error responses expose their body only through errorStream, which may be null. In
            // that case the body becomes an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return code to body
        } finally {
            // This runs even if reading throws, so the connection is always released.
            connection.disconnect()
        }
    }
}
