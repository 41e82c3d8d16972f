/*
 * Keeps the Pro on/off flag and the per-feature switches in a private preferences file and mirrors
 * them in a StateFlow. The local setters and refreshFromServer write preferences first and then
 * rebuild the state with load, so after each write the flow matches what is stored. The admin
 * calls use the stored session token to read and change other accounts' entitlements. Every
 * network call goes through request, which sends the bearer token and turns non-2xx replies into
 * exceptions.
 */
package com.oblafen.streamforge.pro

import android.content.Context
import com.oblafen.streamforge.auth.SecureTokenStore
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ProEntitlementManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("streamforge_pro", Context.MODE_PRIVATE)
    private val tokenStore = SecureTokenStore(appContext)
    /**
     * load runs during construction, so prefs must stay declared above this line. The first
     * collector sees the last saved entitlements.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<ProEntitlementState> = _state.asStateFlow()

    /**
     * Marks the source as local and stamps the current time. apply writes to disk later, but it
     * updates the in-memory preferences at once, so the following load already sees the new
     * values.
     */
    fun setLocalProEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_PRO_ENABLED, enabled).putString(KEY_SOURCE, "local")
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis()).apply()
        _state.value = load()
    }

    /**
     * Starts from the current feature map, so other features keep their values. A feature that is
     * switched off is stored as false, not removed.
     */
    fun setLocalFeature(feature: ProFeature, enabled: Boolean) {
        val features = JSONObject(_state.value.features).put(feature.id, enabled)
        prefs.edit().putString(KEY_FEATURES, features.toString()).putString(KEY_SOURCE, "local")
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis()).apply()
        _state.value = load()
    }

    /** Without a session the local state stays as it is; a failed request keeps it and sets error. */
    suspend fun refreshFromServer() = withContext(Dispatchers.IO) {
        // Without a token the call returns without changing the state or its error.
        val token = tokenStore.load() ?: return@withContext
        runCatching {
            // Replaces the flag and the whole features map with the server's, so local switches
            // that are missing from the reply are lost. updatedAt is used when it parses as an ISO
            // instant; otherwise the current time is stored.
            val json = JSONObject(request("GET", "$ENDPOINT/pro/entitlements", token))
            prefs.edit()
                .putBoolean(KEY_PRO_ENABLED, json.optBoolean("proEnabled"))
                .putString(KEY_FEATURES, JSONObject(parseFeatures(json.optJSONObject("features"))).toString())
                .putString(KEY_SOURCE, "server")
                .putLong(KEY_UPDATED_AT, parseInstantMs(json.optString("updatedAt")) ?: System.currentTimeMillis())
                .apply()
        }.onSuccess {
            // apply has already updated the in-memory preferences, so load returns the server
            // values here.
            _state.value = load()
        }.onFailure { error ->
            _state.value = _state.value.copy(error = error.message ?: "Unable to refresh Pro access")
        }
    }

    /**
     * Failures come back inside the result and are never thrown. A 2xx reply that carries a
     * non-blank "error" field also yields an error result.
     */
    suspend fun adminSetEntitlements(
        email: String,
        proEnabled: Boolean,
        features: Map<String, Boolean>,
    ): AdminEntitlementResult = withContext(Dispatchers.IO) {
        val token = tokenStore.load() ?: return@withContext AdminEntitlementResult(error = "Sign in to manage Pro access.")
        val payload = JSONObject()
            .put("email", email.trim())
            .put("proEnabled", proEnabled)
            .put("features", JSONObject(features))
        runCatching {
            val json = JSONObject(request("POST", "$ENDPOINT/admin/pro/entitlements", token, payload))
            AdminEntitlementResult(
                error = json.optString("error").ifBlank { null },
                email = json.optString("email").ifBlank { null },
                displayName = json.optString("displayName").ifBlank { null },
                handle = json.optString("handle").ifBlank { null },
                proEnabled = json.optBoolean("proEnabled"),
            )
        }.getOrElse { error -> AdminEntitlementResult(error = error.message ?: "Unable to update Pro access") }
    }

    /** Accounts known to the admin list; a failed request throws with the server's error text. */
    suspend fun adminAccounts(): List<ProAccountRow> = withContext(Dispatchers.IO) {
        // error throws IllegalStateException with the sign-in text, so callers must catch it.
        val token = tokenStore.load() ?: error("Sign in to manage Pro access.")
        // A reply without an accounts array gives an empty list.
        val accounts = JSONObject(request("GET", "$ENDPOINT/admin/pro/accounts", token)).optJSONArray("accounts") ?: JSONArray()
        buildList {
            for (index in 0 until accounts.length()) {
                val item = accounts.optJSONObject(index) ?: continue
                // Entries that are not objects, or that have a blank email, are skipped.
                val email = item.optString("email").takeIf { it.isNotBlank() } ?: continue
                add(
                    ProAccountRow(
                        email = email,
                        displayName = item.optString("displayName").ifBlank { null },
                        handle = item.optString("handle").ifBlank { null },
                        proEnabled = item.optBoolean("proEnabled"),
                        updatedAt = item.optString("updatedAt").ifBlank { null },
                    ),
                )
            }
        }
    }

    /**
     * A missing or unparsable features string gives an empty map. The defaults are off, "local"
     * and 0.
     */
    private fun load(): ProEntitlementState = ProEntitlementState(
        proEnabled = prefs.getBoolean(KEY_PRO_ENABLED, false),
        features = parseFeatures(runCatching { JSONObject(prefs.getString(KEY_FEATURES, "{}") ?: "{}") }.getOrNull()),
        source = prefs.getString(KEY_SOURCE, "local") ?: "local",
        updatedAtMs = prefs.getLong(KEY_UPDATED_AT, 0L),
    )

    /**
     * Values that optBoolean cannot read as a boolean are stored as false.
     */
    private fun parseFeatures(json: JSONObject?): Map<String, Boolean> = buildMap {
        json?.keys()?.forEach { key -> put(key, json.optBoolean(key)) }
    }

    /**
     * Blank or malformed text gives null, and the caller then falls back to the current time.
     */
    private fun parseInstantMs(value: String): Long? =
        runCatching { Instant.parse(value.trim()).toEpochMilli() }.getOrNull()

    // Returns the body of a 2xx reply; any other status throws with the body's "error" text.
    private fun request(method: String, url: String, token: String, body: JSONObject? = null): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            // doOutput and Content-Type are set only when there is a body, so a GET writes
            // nothing.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // inputStream throws for error codes, so errorStream is read instead. It can be null,
            // and then the text is empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // Uses the body's "error" text when it has one. Otherwise, e.g. a 403 throws "Pro
                // request failed (403)".
                error(runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty().ifBlank { "Pro request failed ($code)" })
            }
            return text
        } finally {
            // Runs whether the request succeeded or threw, including after the error above.
            connection.disconnect()
        }
    }

    /**
     * These are the preference keys. Renaming one leaves values already stored under the old name
     * unread.
     */
    companion object {
        private const val ENDPOINT = "https://account-api.example"
        private const val KEY_PRO_ENABLED = "pro_enabled"
        private const val KEY_FEATURES = "features"
        private const val KEY_SOURCE = "source"
        private const val KEY_UPDATED_AT = "updated_at_ms"
    }
}
