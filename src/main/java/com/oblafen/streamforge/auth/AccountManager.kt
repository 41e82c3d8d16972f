/*
 * Keeps the app's signed-in account in step with a JSON account server, using HttpURLConnection
 * for requests, SecureTokenStore for the session token and shared preferences for an account
 * snapshot and the chosen profile id. Everything is published through one StateFlow of
 * AccountState. Each public call marks loading and sends one request through request. It then
 * applies a parsed account, updates profiles through selectProfileInternal, clears the local
 * session or records an error through fail. Construction starts restoreSession on an IO scope,
 * which shows the cached snapshot first and then checks the token with the server.
 */
package com.oblafen.streamforge.auth

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class AccountManager(context: Context) {

    private val appContext = context.applicationContext
    private val tokenStore = SecureTokenStore(appContext)
    private val prefs = appContext.getSharedPreferences("streamforge_account_state", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = _state.asStateFlow()

    init {
        // Restore runs in the background right after construction, so state holds a default
        // AccountState until restoreSession or a public call replaces it.
        scope.launch { restoreSession() }
    }

    /**
     * Email and display name are trimmed but the password is sent as typed. A 2xx reply must still
     * carry a token and a full account, as acceptSessionResponse checks.
     */
    suspend fun register(email: String, password: String, displayName: String): Boolean {
        setLoading()
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("displayName", displayName.trim())
            .put("deviceName", deviceName())
        val response = request("POST", "/auth/register", body = body)
        return acceptSessionResponse(response)
    }

    /**
     * Works like register without a display name, so the same reply checks decide the Boolean
     * result.
     */
    suspend fun login(email: String, password: String): Boolean {
        setLoading()
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("deviceName", deviceName())
        val response = request("POST", "/auth/login", body = body)
        return acceptSessionResponse(response)
    }

    /**
     * Success only clears loading and error. The account and token are left as they were.
     */
    suspend fun requestPasswordReset(email: String): Boolean {
        setLoading()
        val body = JSONObject().put("email", email.trim())
        val response = request("POST", "/auth/password-reset/request", body = body)
        return if (response.status in 200..299) {
            _state.value = _state.value.copy(loading = false, restored = true, errorMessage = null)
            true
        } else {
            fail(errorMessage(response))
        }
    }

    /**
     * On success the local session is dropped, so a signed-in user must log in again with the new
     * password.
     */
    suspend fun confirmPasswordReset(email: String, code: String, newPassword: String): Boolean {
        setLoading()
        val body = JSONObject()
            .put("email", email.trim())
            .put("code", code.trim())
            .put("newPassword", newPassword)
        val response = request("POST", "/auth/password-reset/confirm", body = body)
        return if (response.status in 200..299) {
            clearLocalSession()
            true
        } else {
            fail(errorMessage(response))
        }
    }

    /**
     * Returns false without touching state when no token is stored. A 401 wipes local data because
     * the server refused the token. Other errors keep the cached account and only set
     * errorMessage, so an offline start still shows the snapshot.
     */
    suspend fun refreshSession(): Boolean {
        val token = tokenStore.load() ?: return false
        val response = request("GET", "/auth/me", token = token)
        if (response.status == 401) {
            clearLocalSession()
            return false
        }
        if (response.status !in 200..299) {
            _state.value = _state.value.copy(
                loading = false,
                restored = true,
                errorMessage = errorMessage(response),
            )
            return false
        }
        val account = parseAccountEnvelope(response.body)
        if (account == null) {
            _state.value = _state.value.copy(
                loading = false,
                restored = true,
                errorMessage = "The account server returned an invalid response",
            )
            return false
        }
        applyAccount(account)
        return true
    }

    /**
     * The server call is made only when a token exists, and its result is ignored. Local data is
     * cleared either way, so logout also works offline.
     */
    suspend fun logout() {
        tokenStore.load()?.let { token -> request("POST", "/auth/logout", token = token) }
        clearLocalSession()
    }

    suspend fun createProfile(name: String, pin: String? = null): Boolean {
        val token = tokenStore.load() ?: return fail("Sign in before creating a profile")
        setLoading()
        val body = JSONObject().put("name", name.trim())
        // A blank PIN is left out of the request rather than sent empty.
        pin?.takeIf { it.isNotBlank() }?.let { body.put("pin", it) }
        val response = request("POST", "/auth/profiles", token = token, body = body)
        if (response.status !in 200..299) return fail(errorMessage(response))
        val profileJson = runCatching { JSONObject(response.body).getJSONObject("profile") }.getOrNull()
            ?: return fail("The account server returned an invalid profile")
        val profile = parseProfile(profileJson)
            ?: return fail("The account server returned an invalid profile")
        // distinctBy keeps the first entry per id, so if the server returns an id already listed,
        // the old entry stays; that id is still made active.
        val profiles = (_state.value.profiles + profile).distinctBy { it.id }
        selectProfileInternal(profile.id, profiles)
        return true
    }

    suspend fun deleteProfile(profileId: String): Boolean {
        val token = tokenStore.load() ?: return fail("Sign in before deleting a profile")
        setLoading()
        // The id is percent-encoded so it forms one path segment.
        val response = request("DELETE", "/auth/profiles/${encodePath(profileId)}", token = token)
        if (response.status !in 200..299) return fail(errorMessage(response))
        val remaining = _state.value.profiles.filterNot { it.id == profileId }
        // If the deleted profile was active, preferredId becomes null and the first remaining
        // profile is chosen; otherwise the active one stays.
        selectProfileInternal(
            preferredId = _state.value.activeProfileId?.takeUnless { it == profileId },
            profiles = remaining,
        )
        return true
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): Boolean {
        val token = tokenStore.load() ?: return fail("Sign in before changing your password")
        setLoading()
        val body = JSONObject()
            .put("currentPassword", currentPassword)
            .put("newPassword", newPassword)
        val response = request("POST", "/auth/change-password", token = token, body = body)
        if (response.status !in 200..299) return fail(errorMessage(response))
        // Only loading and error change; the stored token and account stay.
        _state.value = _state.value.copy(loading = false, errorMessage = null)
        return true
    }

    suspend fun deleteAccount(password: String): Boolean {
        val token = tokenStore.load() ?: return fail("Sign in before deleting your account")
        setLoading()
        val body = JSONObject().put("password", password)
        val response = request("DELETE", "/auth/account", token = token, body = body)
        if (response.status !in 200..299) return fail(errorMessage(response))
        clearLocalSession()
        return true
    }

    fun selectProfile(profileId: String) {
        // An unknown id is ignored without setting an error.
        if (_state.value.profiles.none { it.id == profileId }) return
        selectProfileInternal(profileId, _state.value.profiles)
    }

    fun clearError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    fun sessionTokenForPasskeys(): String? = tokenStore.load()

    /**
     * A raw passkey reply body is treated as a 200 response, so it passes the same token and
     * account checks as login.
     */
    fun acceptPasskeySession(raw: String): Boolean = acceptSessionResponse(
        HttpResult(200, raw),
    )

    private suspend fun restoreSession() {
        // Without a token the state becomes signed out and restored, with no network call.
        if (tokenStore.load() == null) {
            _state.value = AccountState(restored = true)
            return
        }
        prefs.getString(KEY_ACCOUNT_SNAPSHOT, null)?.let { raw ->
            parseAccountEnvelope(raw)?.let(::applyAccount)
        }
        // This must follow applyAccount, which replaces the state with loading false.
        _state.value = _state.value.copy(loading = true)
        refreshSession()
    }

    /**
     * The checks run in order: status, JSON parse, token, account. Each failure returns false
     * through fail with its own message.
     */
    private fun acceptSessionResponse(response: HttpResult): Boolean {
        if (response.status !in 200..299) return fail(errorMessage(response))
        val payload = runCatching { JSONObject(response.body) }.getOrNull()
            ?: return fail("The account server returned an invalid response")
        val token = payload.optString("token").takeIf { it.isNotBlank() }
            ?: return fail("The account server did not return a session token")
        val account = parseAccountEnvelope(response.body)
            ?: return fail("The account server returned incomplete account details")

        return runCatching {
            // The token is saved before applyAccount, so if saving throws, the state is not marked
            // signed in.
            tokenStore.save(token)
            applyAccount(account)
            true
        }.getOrElse {
            fail("Cinemize could not securely save the login session")
        }
    }

    /**
     * Needs an account object with non-blank id, email and displayName, plus at least one valid
     * profile in the top-level profiles array; otherwise returns null.
     */
    private fun parseAccountEnvelope(raw: String): ParsedAccount? {
        val payload = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val account = payload.optJSONObject("account") ?: return null
        val id = account.optString("id").takeIf { it.isNotBlank() } ?: return null
        val email = account.optString("email").takeIf { it.isNotBlank() } ?: return null
        val displayName = account.optString("displayName").takeIf { it.isNotBlank() } ?: return null
        val profiles = parseProfiles(payload.optJSONArray("profiles"))
        if (profiles.isEmpty()) return null
        return ParsedAccount(id, email, displayName, profiles)
    }

    /**
     * Writes the shape parseAccountEnvelope reads, so a snapshot round-trips; the token is never
     * part of it.
     */
    private fun serializeAccount(account: ParsedAccount): String {
        val profiles = JSONArray()
        account.profiles.forEach { profile ->
            profiles.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("hasPin", profile.hasPin),
            )
        }
        return JSONObject()
            .put(
                "account",
                JSONObject()
                    .put("id", account.id)
                    .put("email", account.email)
                    .put("displayName", account.displayName),
            )
            .put("profiles", profiles)
            .toString()
    }

    private fun applyAccount(account: ParsedAccount) {
        val storedActive = prefs.getString(KEY_ACTIVE_PROFILE, null)
        // The stored profile id is kept only if it is still listed; for example stored p2 with
        // profiles p1 and p3 gives p1. first() cannot fail because parseAccountEnvelope rejects
        // empty profile lists.
        val activeId = storedActive?.takeIf { id -> account.profiles.any { it.id == id } }
            ?: account.profiles.first().id
        prefs.edit()
            .putString(KEY_ACTIVE_PROFILE, activeId)
            .putString(KEY_ACCOUNT_SNAPSHOT, serializeAccount(account))
            .apply()
        // A new AccountState is built rather than copied, so any earlier errorMessage returns to
        // its default.
        _state.value = AccountState(
            restored = true,
            loading = false,
            isSignedIn = true,
            accountId = account.id,
            email = account.email,
            displayName = account.displayName,
            profiles = account.profiles,
            activeProfileId = activeId,
        )
    }

    private fun selectProfileInternal(preferredId: String?, profiles: List<AccountProfile>) {
        // active can be null when profiles is empty, as after deleting the last one; putString
        // with null removes the key in SharedPreferences.
        val active = preferredId?.takeIf { id -> profiles.any { it.id == id } }
            ?: profiles.firstOrNull()?.id
        val current = _state.value
        val editor = prefs.edit().putString(KEY_ACTIVE_PROFILE, active)
        // The snapshot is rewritten only while signed in, so it keeps matching the profile list;
        // missing account fields become empty strings.
        if (current.isSignedIn) {
            editor.putString(
                KEY_ACCOUNT_SNAPSHOT,
                serializeAccount(
                    ParsedAccount(
                        current.accountId.orEmpty(),
                        current.email.orEmpty(),
                        current.displayName.orEmpty(),
                        profiles,
                    ),
                ),
            )
        }
        editor.apply()
        _state.value = _state.value.copy(
            loading = false,
            restored = true,
            profiles = profiles,
            activeProfileId = active,
            errorMessage = null,
        )
    }

    private fun parseProfiles(array: JSONArray?): List<AccountProfile> {
        if (array == null) return emptyList()
        val profiles = mutableListOf<AccountProfile>()
        for (i in 0 until array.length()) {
            // Invalid profile entries are skipped instead of rejecting the whole list.
            parseProfile(array.optJSONObject(i))?.let(profiles::add)
        }
        return profiles
    }

    private fun parseProfile(json: JSONObject?): AccountProfile? {
        if (json == null) return null
        val id = json.optString("id").takeIf { it.isNotBlank() } ?: return null
        val name = json.optString("name").takeIf { it.isNotBlank() } ?: return null
        // hasPin is false when the field is absent.
        return AccountProfile(id, name, json.optBoolean("hasPin", false))
    }

    private fun clearLocalSession() {
        // Token, both preference keys and the state are reset together, so a later restore finds
        // nothing to apply.
        tokenStore.clear()
        prefs.edit().remove(KEY_ACTIVE_PROFILE).remove(KEY_ACCOUNT_SNAPSHOT).apply()
        _state.value = AccountState(restored = true)
    }

    private fun setLoading() {
        // Clears any earlier error so it is not shown during the new request.
        _state.value = _state.value.copy(loading = true, errorMessage = null, restored = true)
    }

    /**
     * Always returns false, so callers can write return fail(...).
     */
    private fun fail(message: String): Boolean {
        _state.value = _state.value.copy(loading = false, restored = true, errorMessage = message)
        return false
    }

    // Network failures are reported as status 0 with the error text in the body.
    private suspend fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
    ): HttpResult = withContext(Dispatchers.IO) {
        // Any exception, from building the URL to reading the reply, becomes status 0 with a JSON
        // error body.
        runCatching {
            val connection = (URL("$AUTH_ENDPOINT$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
                // The Authorization header is sent only for a non-blank token.
                if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            try {
                // The body must be written before responseCode is read, because reading it sends
                // the request.
                if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                // errorStream can be null, which yields an empty body.
                val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
                HttpResult(status, text)
            } finally {
                // The connection is closed on both success and failure.
                connection.disconnect()
            }
        }.getOrElse { error ->
            HttpResult(0, JSONObject().put("error", error.message ?: "Network error").toString())
        }
    }

    /**
     * Status 0 always gives the fixed unreachable message. Otherwise, 409 with body
     * {"error":"Email taken"} gives "Email taken", and 500 with a non-JSON body gives "Account
     * request failed (500)".
     */
    private fun errorMessage(response: HttpResult): String {
        if (response.status == 0) return "Unable to reach the Cinemize account server"
        return runCatching { JSONObject(response.body).optString("error") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "Account request failed (${response.status})"
    }

    /**
     * Blank parts are dropped and the result is cut to 80 characters.
     */
    private fun deviceName(): String = listOf(Build.MANUFACTURER, Build.MODEL)
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .take(80)

    /**
     * URLEncoder uses form encoding, which turns spaces into plus signs, so they are replaced for
     * a path: "kids room" becomes "kids%20room".
     */
    private fun encodePath(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
        .replace("+", "%20")

    /**
     * Status 0 marks a request that got no HTTP response.
     */
    private data class HttpResult(val status: Int, val body: String)

    private data class ParsedAccount(
        val id: String,
        val email: String,
        val displayName: String,
        val profiles: List<AccountProfile>,
    )

    private companion object {
        const val AUTH_ENDPOINT = "https://account-api.example"
        // Both keys are written by applyAccount and selectProfileInternal and removed by
        // clearLocalSession; the snapshot is read by restoreSession.
        const val KEY_ACCOUNT_SNAPSHOT = "account_snapshot"
        const val KEY_ACTIVE_PROFILE = "active_profile_id"
    }
}
