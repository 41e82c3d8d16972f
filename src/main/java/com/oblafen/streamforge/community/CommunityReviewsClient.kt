/*
 * Talks to a remote reviews service over HTTP for one media item: listing its reviews, creating or
 * replacing the current profile's review, and deleting that review. Each public call runs on
 * Dispatchers.IO, reads the stored token, builds a query or JSON body, sends it through request,
 * and hands the status and body to parsePage. Error statuses and unreadable bodies come back as a
 * page with only error set.
 */
package com.oblafen.streamforge.community

import android.content.Context
import com.oblafen.streamforge.auth.SecureTokenStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val ENDPOINT = "https://community-api.example"

class CommunityReviewsClient(context: Context) {
    private val appContext = context.applicationContext
    private val tokenStore = SecureTokenStore(appContext)

    /**
     * Listing works without a token, because request adds the Authorization header only when one
     * is stored; profileId is passed on so parsePage can flag the caller's own reviews.
     */
    suspend fun list(mediaType: String, mediaId: String, profileId: String?): CommunityReviewsPage = withContext(Dispatchers.IO) {
        val token = tokenStore.load()
        val query = buildString {
            append("mediaType=")
            append(mediaType.encode())
            append("&mediaId=")
            append(mediaId.encode())
            if (!profileId.isNullOrBlank()) {
                append("&profileId=")
                append(profileId.encode())
            }
        }
        parsePage(request("GET", "$ENDPOINT/reviews?$query", token), profileId)
    }

    suspend fun upsert(
        mediaType: String,
        mediaId: String,
        mediaTitle: String,
        body: String,
        rating: Int?,
        profileId: String?
    ): CommunityReviewsPage = withContext(Dispatchers.IO) {
        val token = tokenStore.load()
        // Both values are required before any network call, and the early page carries only the
        // sign-in error.
        if (token.isNullOrBlank() || profileId.isNullOrBlank()) {
            return@withContext CommunityReviewsPage(
                error = "Sign in under Settings → Account to publish reviews."
            )
        }
        val payload = JSONObject()
            .put("profileId", profileId)
            .put("mediaType", mediaType)
            .put("mediaId", mediaId)
            .put("mediaTitle", mediaTitle)
            .put("body", body.trim().take(4_000))
        if (rating != null) {
            // Out-of-range ratings are clamped, not rejected: 0 becomes 1 and 12 becomes 10; a
            // null rating leaves the key out.
            payload.put("rating", rating.coerceIn(1, 10))
        }
        parsePage(request("PUT", "$ENDPOINT/reviews", token, payload), profileId)
    }

    suspend fun delete(mediaType: String, mediaId: String, profileId: String?): CommunityReviewsPage = withContext(Dispatchers.IO) {
        val token = tokenStore.load()
        if (token.isNullOrBlank() || profileId.isNullOrBlank()) {
            return@withContext CommunityReviewsPage(
                error = "Sign in under Settings → Account to publish reviews."
            )
        }
        val query = "profileId=${profileId.encode()}&mediaType=${mediaType.encode()}&mediaId=${mediaId.encode()}"
        parsePage(request("DELETE", "$ENDPOINT/reviews?$query", token), profileId)
    }

    private fun parsePage(response: Response, currentProfileId: String?): CommunityReviewsPage {
        // For non-2xx statuses the body comes from the error stream and may not be JSON; a parse
        // failure just yields an empty error string.
        if (response.status !in 200..299) {
            val error = runCatching { JSONObject(response.body).optString("error") }.getOrNull().orEmpty()
            // A 401, or the server's own authentication message under any status, maps to the
            // sign-in prompt.
            val message = if (response.status == 401 || error.equals("Authentication required", ignoreCase = true)) {
                "Sign in under Settings → Account (session expired or missing)."
            } else {
                // Otherwise the server's text is shown, or for a blank one a generic message such
                // as Reviews request failed (500).
                error.ifBlank { "Reviews request failed (${response.status})" }
            }
            return CommunityReviewsPage(error = message)
        }
        val root = runCatching { JSONObject(response.body) }.getOrNull()
            ?: return CommunityReviewsPage(error = "Invalid reviews response")
        val reviews = mutableListOf<CommunityReview>()
        val array = root.optJSONArray("reviews") ?: JSONArray()
        for (index in 0 until array.length()) {
            // Entries that are not JSON objects are skipped without error.
            array.optJSONObject(index)?.let { reviews.add(it.toReview(currentProfileId)) }
        }
        // Without an explicit "myReview" entry, fall back to the first listed review owned by the current profile.
        val myReview = root.optJSONObject("myReview")?.toReview(currentProfileId)
            ?: reviews.firstOrNull { it.isMine }
        return CommunityReviewsPage(reviews = reviews, myReview = myReview)
    }

    private fun JSONObject.toReview(currentProfileId: String?): CommunityReview {
        val ownerProfileId = optString("profileId").takeIf { it.isNotBlank() }
        val mediaType = optString("mediaType")
        val mediaId = optString("mediaId")
        // Without a server id a composite key is built, so mediaType movie, mediaId 42 and no
        // owner give movie:42: with a trailing colon.
        val id = optString("id").ifBlank { "$mediaType:$mediaId:${ownerProfileId.orEmpty()}" }
        // The blank check in isMine matters: with no current profile and no owner id, both sides
        // would be null and compare equal.
        return CommunityReview(
            id = id,
            mediaType = mediaType,
            mediaId = mediaId,
            mediaTitle = optString("mediaTitle"),
            authorName = optString("authorName").ifBlank { "Cinemize viewer" },
            body = optString("body"),
            rating = optInt("rating").takeIf { has("rating") && !isNull("rating") }?.takeIf { it in 1..10 },
            createdAt = optString("createdAt").takeIf { it.isNotBlank() },
            updatedAt = optString("updatedAt").takeIf { it.isNotBlank() },
            isMine = !currentProfileId.isNullOrBlank() && ownerProfileId == currentProfileId
        )
    }

    /**
     * Performs one blocking HTTP call and disconnects in finally even when it throws; the public
     * methods keep it off the main thread.
     */
    private fun request(method: String, url: String, token: String?, body: JSONObject? = null): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        if (!token.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The payload is written and the stream closed before responseCode is read, so the
                // full body is sent first.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream may be null when the server sent no data; the null-safe read then leaves
            // the text empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return Response(status, text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Form-style encoding, so a space in a value becomes + in the query.
     */
    private fun String.encode(): String =
        URLEncoder.encode(this, Charsets.UTF_8.name())

    private data class Response(val status: Int, val body: String)
}
