/*
 * Talks to a remote community ratings service over HTTP. Each public suspend call reads the
 * account token from SecureTokenStore and builds a query string or JSON body. It then sends the
 * request through request, and parseSummary turns the HttpResult into a CommunityRatingSummary.
 * Before rating calls with a signed-in account and a profile, migrateLegacyRatingIdentity hands a
 * legacy token found by legacyToken to the service and records a per-profile flag in
 * SharedPreferences. All network work runs on Dispatchers.IO, and failures come back as a summary
 * with error set instead of being thrown.
 */
package com.oblafen.streamforge.community

import android.content.Context
import com.oblafen.streamforge.auth.SecureTokenStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every request path is appended directly after this base, each starting with its own slash.
 */
private const val COMMUNITY_ENDPOINT =
    "https://streamforge-auth.example"

class CommunityRatingsClient(
    context: Context,
) {

    /**
     * The application context is kept instead of the passed one, so the client holds no reference
     * to a shorter-lived Activity.
     */
    private val appContext = context.applicationContext

    /**
     * This private preferences file holds legacy token_<profile> and client_key_<profile> entries
     * plus account_migration_<profile> flags.
     */
    private val prefs = appContext.getSharedPreferences(
        "streamforge_community",
        Context.MODE_PRIVATE,
    )

    private val tokenStore = SecureTokenStore(appContext)

    /**
     * Status 0 marks a request that threw before any response code was read.
     */
    private data class HttpResult(
        val status: Int,
        val body: String,
    )

    /**
     * key is the full preference name, for example token_kids, so the entry can be removed after
     * migration.
     */
    private data class LegacyToken(
        val key: String,
        val token: String,
    )

    /**
     * Reading works without sign-in: the token, if present, is only attached as a bearer header,
     * and migration runs only when both the token and profileId are non-blank.
     */
    suspend fun fetchSummary(
        mediaType: String,
        mediaId: String,
        displayName: String,
        profileId: String?,
    ): CommunityRatingSummary = withContext(Dispatchers.IO) {

        val accountToken =
            tokenStore.load()

        if (
            !accountToken.isNullOrBlank() &&
            !profileId.isNullOrBlank()
        ) {

            migrateLegacyRatingIdentity(
                profileId = profileId,
                accountToken = accountToken,
            )
        }

        val query =
            buildString {

                append(
                    "mediaType=${encode(mediaType)}",
                )

                append(
                    "&mediaId=${encode(mediaId)}",
                )

                // profileId is optional here, so without it the query is just, for example,
                // mediaType=movie&mediaId=42.
                if (!profileId.isNullOrBlank()) {
                    append(
                        "&profileId=${encode(profileId)}",
                    )
                }
            }

        parseSummary(
            request(
                method = "GET",
                url =
                    "$COMMUNITY_ENDPOINT/ratings?$query",
                token = accountToken,
                body = null,
            ),
        )
    }

    /**
     * A blank token or profile returns an error summary without any network call.
     */
    suspend fun setRating(
        mediaType: String,
        mediaId: String,
        mediaTitle: String,
        rating: Int,
        displayName: String,
        profileId: String?,
    ): CommunityRatingSummary = withContext(Dispatchers.IO) {

        val accountToken =
            tokenStore.load()

        if (
            accountToken.isNullOrBlank() ||
            profileId.isNullOrBlank()
        ) {

            return@withContext CommunityRatingSummary(
                error = "Sign in required",
            )
        }

        migrateLegacyRatingIdentity(
            profileId = profileId,
            accountToken = accountToken,
        )

        // The rating is clamped before sending, so 0 becomes 1 and 15 becomes 10, which matches
        // the 1..10 range that parseSummary accepts for userRating.
        val body = JSONObject()
            .put("profileId", profileId)
            .put("mediaType", mediaType)
            .put("mediaId", mediaId)
            .put("mediaTitle", mediaTitle)
            .put("rating", rating.coerceIn(1, 10))

        parseSummary(
            request(
                method = "PUT",
                url = "$COMMUNITY_ENDPOINT/ratings",
                token = accountToken,
                body = body,
            ),
        )
    }

    /**
     * The sign-in check is the same as in setRating. The DELETE sends no body, so profileId
     * travels in the query along with the media identifiers.
     */
    suspend fun clearRating(
        mediaType: String,
        mediaId: String,
        displayName: String,
        profileId: String?,
    ): CommunityRatingSummary = withContext(Dispatchers.IO) {

        val accountToken =
            tokenStore.load()

        if (
            accountToken.isNullOrBlank() ||
            profileId.isNullOrBlank()
        ) {

            return@withContext CommunityRatingSummary(
                error = "Sign in required",
            )
        }

        migrateLegacyRatingIdentity(
            profileId = profileId,
            accountToken = accountToken,
        )

        val query =
            "profileId=${encode(profileId)}" +
                "&mediaType=${encode(mediaType)}" +
                "&mediaId=${encode(mediaId)}"

        parseSummary(
            request(
                method = "DELETE",
                url =
                    "$COMMUNITY_ENDPOINT/ratings?$query",
                token = accountToken,
                body = null,
            ),
        )
    }

    // Hands a stored legacy rating token over to the signed-in account, once per profile.
    private fun migrateLegacyRatingIdentity(
        profileId: String,
        accountToken: String,
    ) {

        // Once this per-profile flag is true, no further migration POST is sent for that profile.
        val migratedKey =
            "account_migration_$profileId"

        if (
            prefs.getBoolean(
                migratedKey,
                false,
            )
        ) {
            return
        }

        // With no legacy token the flag stays unset, so a later call checks again.
        val legacy =
            legacyToken(
                profileId = profileId,
            ) ?: return

        val result = request(
            method = "POST",
            url =
                "$COMMUNITY_ENDPOINT/auth/community-migrate",
            token = accountToken,
            body = JSONObject()
                .put("profileId", profileId)
                .put(
                    "legacyToken",
                    legacy.token,
                ),
        )

        // On a non-2xx result or status 0, nothing is removed or flagged, so the next rating call
        // retries the migration.
        if (result.status !in 200..299) {
            return
        }

        // With the single-token fallback, the key can name a different profile. The client_key
        // entry is therefore derived from the token's own key, for example token_old gives
        // client_key_old.
        val legacyProfile =
            legacy.key.removePrefix("token_")

        prefs.edit()
            .remove(legacy.key)
            .remove("client_key_$legacyProfile")
            .putBoolean(
                migratedKey,
                true,
            )
            .apply()
    }

    // Falls back to the only stored legacy token when none matches the profile.
    private fun legacyToken(
        profileId: String,
    ): LegacyToken? {

        val exactKey =
            "token_$profileId"

        val exact =
            prefs.getString(
                exactKey,
                null,
            )

        // A blank exact entry counts as missing and falls through to the scan below.
        if (!exact.isNullOrBlank()) {

            return LegacyToken(
                key = exactKey,
                token = exact,
            )
        }

        // The fallback applies only when it is unambiguous. Zero non-blank token_ entries, or two
        // or more, yield null, so no token is chosen among several profiles.
        return prefs.all
            .filterKeys {
                it.startsWith("token_")
            }
            .mapNotNull {
                (it.value as? String)
                    ?.takeIf(String::isNotBlank)
                    ?.let { token ->
                        LegacyToken(
                            key = it.key,
                            token = token,
                        )
                    }
            }
            .singleOrNull()
    }

    /**
     * Any non-2xx status, including 0 from request, becomes an error summary. The server's "error"
     * field wins; otherwise the text is picked by status, for example 500 with an empty body gives
     * "Community ratings unavailable (500)".
     */
    private fun parseSummary(
        result: HttpResult,
    ): CommunityRatingSummary {

        if (
            result.status !in 200..299
        ) {

            // The body may be empty or not JSON. A parse failure leaves the message empty, so the
            // status-based text is used.
            val message =
                runCatching {
                    JSONObject(result.body)
                        .optString("error")
                }.getOrNull()
                    .orEmpty()

            return CommunityRatingSummary(
                error = message.ifBlank {
                    when (result.status) {
                        0 ->
                            "Unable to reach Cinemize community ratings."

                        401 ->
                            "Your Cinemize session expired. Sign in again."

                        403 ->
                            "This profile is not available for the signed-in account."

                        else ->
                            "Community ratings unavailable (${result.status})"
                    }
                },
            )
        }

        return runCatching {

            val json =
                JSONObject(result.body)

            CommunityRatingSummary(
                average =
                    json.takeIf {
                        // A missing or JSON-null average yields null instead of the NaN that
                        // optDouble returns.
                        !it.isNull("average")
                    }?.optDouble("average"),

                count =
                    json.optInt(
                        "count",
                        0,
                    ),

                userRating =
                    json.optInt(
                        "userRating",
                        0,
                    ).takeIf {
                        // A missing value (0) or any value outside 1..10 maps to null, meaning the
                        // user has not rated.
                        it in 1..10
                    },
            )

        }.getOrElse {

            // A 2xx body that is not a JSON object is reported as an error instead of throwing.
            CommunityRatingSummary(
                error =
                    "Invalid community ratings response",
            )
        }
    }

    // Network failures come back as status 0 with the error message in a JSON body.
    private fun request(
        method: String,
        url: String,
        token: String?,
        body: JSONObject?,
    ): HttpResult {

        var opened: HttpURLConnection? = null

        return runCatching {

            val connection =
                (
                    URL(url).openConnection()
                        as HttpURLConnection
                    ).also { opened = it }.apply {

                requestMethod = method

                // Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
                connectTimeout =
                    15_000

                readTimeout =
                    30_000

                setRequestProperty(
                    "Accept",
                    "application/json",
                )

                // A null or blank token sends no Authorization header, which lets fetchSummary
                // work anonymously.
                if (!token.isNullOrBlank()) {

                    setRequestProperty(
                        "Authorization",
                        "Bearer $token",
                    )
                }

                if (body != null) {

                    doOutput = true

                    setRequestProperty(
                        "Content-Type",
                        "application/json; charset=utf-8",
                    )

                    // Writing the body sends the request, so every header has to be set before
                    // this block.
                    outputStream.use { output ->
                        output.write(
                            body
                                .toString()
                                .toByteArray(Charsets.UTF_8),
                        )
                    }
                }
            }

            val status =
                connection.responseCode

            // On error statuses HttpURLConnection throws from inputStream, so errorStream is read
            // instead. errorStream may be null, which gives an empty body.
            val stream =
                if (status in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }

            val responseBody =
                stream?.bufferedReader(
                    Charsets.UTF_8,
                )?.use { reader ->
                    reader.readText()
                }.orEmpty()

            connection.disconnect()

            HttpResult(
                status = status,
                body = responseBody,
            )

        }.getOrElse { error ->

            opened?.disconnect()

            HttpResult(
                status = 0,
                body = JSONObject()
                    .put(
                        "error",
                        error.message
                            ?: "Network error",
                    )
                    .toString(),
            )
        }
    }

    /**
     * Values are form-encoded as UTF-8, so a space becomes + and & becomes %26, which keeps a
     * value from splitting the query.
     */
    private fun encode(
        value: String,
    ): String {

        return URLEncoder.encode(
            value,
            Charsets.UTF_8.name(),
        )
    }
}
