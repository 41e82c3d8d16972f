/*
 * Registers, signs in with, lists and deletes passkeys against an account server's JSON HTTP API,
 * using Android's Credential Manager for the on-device step. Registration and sign-in follow the
 * same order: fetch options from the server, pass that options JSON unchanged to Credential
 * Manager, then post the challenge back with the credential's response JSON for verification.
 * Every HTTP call goes through the private request helper, which runs on the IO dispatcher and
 * turns any failure into an HttpResult, so callers branch on status codes instead of catching
 * network errors. Failed responses become messages through errorMessage, and exceptions from the
 * passkey flows through passkeyError.
 */
package com.oblafen.streamforge.auth

import android.app.Activity
import android.os.Build
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class PasskeyClient {

    /**
     * Timeouts are in milliseconds: 15 seconds to connect and 30 seconds to read.
     */
    private companion object {
        const val AUTH_ENDPOINT = "https://passkey-auth.example"
        private const val TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000
    }

    /**
     * Needs a session token because the new passkey is attached to an already signed-in account.
     * Any exception, including malformed JSON from the server, ends in the catch block and becomes
     * a failed result.
     */
    suspend fun createPasskey(activity: Activity, sessionToken: String): PasskeyActionResult { return try {
        val options = request("POST", "/auth/passkeys/register/options", token = sessionToken)
        if (options.status !in 200..299) {
            return PasskeyActionResult(false, errorMessage(options))
        }

        val requestJson = options.body
        // The challenge is read only so it can be echoed in the verify body. A blank or missing
        // challenge stops the flow before any system UI is shown.
        val challenge = JSONObject(requestJson).optString("challenge")
        if (challenge.isBlank()) {
            return PasskeyActionResult(false, "The server returned invalid passkey options")
        }

        val credentialManager = CredentialManager.create(activity)
        val createRequest = CreatePublicKeyCredentialRequest(requestJson)
        // The safe cast means a response of any other type ends the flow with a failed result and
        // does not throw.
        val credentialResponse = credentialManager.createCredential(activity, createRequest)
            as? CreatePublicKeyCredentialResponse
            ?: return PasskeyActionResult(false, "Android did not return a passkey")

        // The registration response is parsed again so it is embedded as a nested JSON object, not
        // as a quoted string.
        val verifyBody = JSONObject()
            .put("challenge", challenge)
            .put("response", JSONObject(credentialResponse.registrationResponseJson))
        val verified = request(
            "POST",
            "/auth/passkeys/register/verify",
            token = sessionToken,
            body = verifyBody
        )
        if (verified.status in 200..299) {
            PasskeyActionResult(true, "Passkey created")
        } else {
            PasskeyActionResult(false, errorMessage(verified))
        }
    } catch (error: Exception) {
        PasskeyActionResult(false, passkeyError(error))
    } }

    /**
     * Sends no token. On success the raw verify body is passed up as sessionJson for the caller to
     * read.
     */
    suspend fun signIn(activity: Activity): PasskeyActionResult { return try {
        val options = request("POST", "/auth/passkeys/login/options")
        if (options.status !in 200..299) {
            return PasskeyActionResult(false, errorMessage(options))
        }

        val requestJson = options.body
        val challenge = JSONObject(requestJson).optString("challenge")
        if (challenge.isBlank()) {
            return PasskeyActionResult(false, "The server returned invalid passkey options")
        }

        val credentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(GetPublicKeyCredentialOption(requestJson))
            .build()
        val credentialResponse = CredentialManager.create(activity).getCredential(
            context = activity,
            request = credentialRequest
        )
        // A credential of another kind, such as a password, is treated as nothing being selected.
        val passkey = credentialResponse.credential as? PublicKeyCredential
            ?: return PasskeyActionResult(false, "No Cinemize passkey was selected")

        val verifyBody = JSONObject()
            .put("challenge", challenge)
            .put("deviceName", deviceName())
            .put("response", JSONObject(passkey.authenticationResponseJson))
        val verified = request("POST", "/auth/passkeys/login/verify", body = verifyBody)
        if (verified.status in 200..299) {
            PasskeyActionResult(
                success = true,
                message = "Signed in with passkey",
                sessionJson = verified.body
            )
        } else {
            PasskeyActionResult(false, errorMessage(verified))
        }
    } catch (error: Exception) {
        PasskeyActionResult(false, passkeyError(error))
    } }

    /**
     * The second value is null on success. An HTTP failure gives an empty list with the server's
     * message, and a parse failure gives an empty list with a generic message. A missing passkeys
     * array gives an empty list with no error.
     */
    suspend fun listPasskeys(sessionToken: String): Pair<List<StreamForgePasskey>, String?> {
        val response = request("GET", "/auth/passkeys", token = sessionToken)
        if (response.status !in 200..299) {
            return emptyList<StreamForgePasskey>() to errorMessage(response)
        }

        return runCatching {
            val passkeys = JSONObject(response.body).optJSONArray("passkeys")
            val parsed = buildList {
                for (index in 0 until (passkeys?.length() ?: 0)) {
                    val item = passkeys?.optJSONObject(index) ?: continue
                    // optString returns "" for a missing key and the text "null" for a JSON null,
                    // so both checks are needed to map either case to Kotlin null.
                    add(
                        StreamForgePasskey(
                            id = item.optString("id"),
                            deviceType = item.optString("deviceType")
                                .takeIf(String::isNotBlank)
                                ?.takeIf { it != "null" },
                            backedUp = item.optBoolean("backedUp"),
                            createdAt = item.optString("createdAt").takeIf(String::isNotBlank),
                            lastUsedAt = item.optString("lastUsedAt")
                                .takeIf(String::isNotBlank)
                                ?.takeIf { it != "null" }
                        )
                    )
                }
            }
            parsed to null
        }.getOrElse {
            emptyList<StreamForgePasskey>() to "Could not read your passkeys"
        }
    }

    /**
     * Sends the credential id as one path segment. For example, "a b/c" becomes "a%20b%2Fc". A
     * literal plus sign is encoded first as %2B, so the replace only affects spaces.
     */
    suspend fun deletePasskey(
        sessionToken: String,
        credentialId: String
    ): PasskeyActionResult {
        // URLEncoder turns spaces into '+', which is not a space inside a path segment
        val encoded = URLEncoder.encode(credentialId, Charsets.UTF_8.name()).replace("+", "%20")
        val response = request("DELETE", "/auth/passkeys/$encoded", token = sessionToken)
        return if (response.status in 200..299) {
            PasskeyActionResult(true, "Passkey removed")
        } else {
            PasskeyActionResult(false, errorMessage(response))
        }
    }

    /**
     * Adds the bearer header only for a non-blank token. A body turns on doOutput and sets the
     * JSON content type.
     */
    private suspend fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null
    ): HttpResult = withContext(Dispatchers.IO) {
        runCatching {
            val connection = (URL(AUTH_ENDPOINT + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                if (!token.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $token")
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }

            try {
                if (body != null) {
                    connection.outputStream.use { output ->
                        output.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                }

                val status = connection.responseCode
                // For error statuses inputStream throws, so errorStream is read instead. When that
                // stream is null, the body is empty.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                HttpResult(status, text)
            } finally {
                // Runs even when reading throws. The exception then reaches getOrElse below.
                connection.disconnect()
            }
        }.getOrElse { error ->
            // Status 0 marks a request that never got an HTTP response
            HttpResult(0, JSONObject().put("error", error.message ?: "Network error").toString())
        }
    }

    /**
     * The server's "error" field is preferred. For example, a 404 with an HTML body yields
     * "Passkey request failed (404)".
     */
    private fun errorMessage(response: HttpResult): String {
        if (response.status == 0) return "Unable to reach the Cinemize account server"
        return runCatching { JSONObject(response.body).optString("error") }.getOrNull()
            ?.takeIf(String::isNotBlank)
            ?: "Passkey request failed (${response.status})"
    }

    /**
     * Matches on the simple class name, so every Credential Manager exception whose name contains
     * a keyword maps the same way. GetCredentialCancellationException and
     * CreateCredentialCancellationException both give "Passkey cancelled".
     */
    private fun passkeyError(error: Exception): String = when {
        error.javaClass.simpleName.contains("Cancellation", ignoreCase = true) -> "Passkey cancelled"
        error.javaClass.simpleName.contains("NoCredential", ignoreCase = true) ->
            "No Cinemize passkey was found on this device"
        error.javaClass.simpleName.contains("ProviderConfiguration", ignoreCase = true) ->
            "Passkeys are not available on this device"
        else -> error.message?.takeIf(String::isNotBlank) ?: "Passkey request failed"
    }

    /**
     * Blank parts are dropped, so no stray spaces appear. Maker "X" and model "Y 2" give "X Y 2",
     * and the result is cut to 80 characters.
     */
    private fun deviceName(): String =
        listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .take(80)

    /**
     * A status of 0 means no HTTP response was received.
     */
    private data class HttpResult(val status: Int, val body: String)
}
