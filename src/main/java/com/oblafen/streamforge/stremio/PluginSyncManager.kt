/*
 * Syncs HTTPS addon manifest URLs between local preferences and a remote per-profile endpoint.
 * Both operations run on the IO dispatcher and need the active profile and stored token, returning
 * an empty list without a network call when either is missing. Upload PUTs the local list with
 * replace set, and download only returns the remote list. Every failure ends inside the returned
 * Result.
 */
package com.oblafen.streamforge.stremio

import android.content.Context
import com.oblafen.streamforge.auth.SecureTokenStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PluginSyncManager(
    context: Context
) {
    private val appContext = context.applicationContext
    private val tokenStore = SecureTokenStore(appContext)
    private val addonPrefs = appContext.getSharedPreferences("stremio_addons", Context.MODE_PRIVATE)
    private val accountPrefs = appContext.getSharedPreferences("streamforge_account_state", Context.MODE_PRIVATE)

    suspend fun uploadLocalPlugins(): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            val profileId = activeProfileId() ?: return@runCatching emptyList()
            val token = tokenStore.load() ?: return@runCatching emptyList()
            // Only URLs starting with https, in any case, are sent from the stored set.
            val addons = (addonPrefs.getStringSet("manifest_urls", emptySet()) ?: emptySet())
                .filter { it.startsWith("https://", ignoreCase = true) }
                .distinct()

            val response = request(
                method = "PUT",
                profileId = profileId,
                token = token,
                body = JSONObject()
                    .put("addons", JSONArray(addons))
                    .put("replace", true)
            )
            // check throws with the server's error text, which runCatching turns into a failed
            // Result; on success the sent URLs are returned.
            check(response.status in 200..299) { response.errorMessage() }
            addons
        }
    }

    suspend fun downloadRemotePlugins(): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            val profileId = activeProfileId() ?: return@runCatching emptyList()
            val token = tokenStore.load() ?: return@runCatching emptyList()

            val response = request("GET", profileId, token, null)
            check(response.status in 200..299) { response.errorMessage() }

            // A missing or non-array addons field gives an empty list, but a body that is not a
            // JSON object throws and fails the Result.
            val addons = JSONObject(response.body).optJSONArray("addons") ?: JSONArray()
            buildList {
                for (i in 0 until addons.length()) {
                    val url = addons.optString(i).trim()
                    if (url.startsWith("https://", ignoreCase = true)) add(url)
                }
            }.distinct()
        }
    }

    /**
     * Prefers active_profile_id, falls back to active_profile, and yields null only when neither
     * key is set.
     */
    private fun activeProfileId(): String? =
        accountPrefs.getString("active_profile_id", null)
            ?: accountPrefs.getString("active_profile", null)

    private fun request(method: String, profileId: String, token: String, body: JSONObject?): HttpResult {
        val encodedProfileId = URLEncoder.encode(profileId, Charsets.UTF_8.name())
        val connection = (URL("$ENDPOINT/addons?profileId=$encodedProfileId").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")

            // Output and Content-Type are set only when a body exists, so the GET call sends
            // nothing.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }

        return try {
            if (body != null) {
                connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
            }

            val status = connection.responseCode
            // Non-2xx responses read errorStream, which can be null and then gives an empty body
            // for errorMessage to fall back on.
            val responseBody = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            HttpResult(status, responseBody)
        } finally {
            connection.disconnect()
        }
    }

    private data class HttpResult(val status: Int, val body: String) {
        /**
         * Uses a non-blank error field when the body parses as JSON; an empty body with status 500
         * gives "Plugin sync failed (HTTP 500)".
         */
        fun errorMessage(): String = runCatching {
            JSONObject(body).optString("error").takeIf { it.isNotBlank() }
        }.getOrNull() ?: "Plugin sync failed (HTTP $status)"
    }

    private companion object {
        const val ENDPOINT = "https://plugin-sync.example"
    }
}
