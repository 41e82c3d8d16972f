/*
 * Syncs a profile's watch progress with a remote HTTP service, using a bearer token read from
 * SecureTokenStore. pushProgress turns saved titles and continue-watching removals into one JSON
 * body sent by PUT. pullProgress reads the same field names back by GET and rebuilds SavedTitle
 * objects, skipping malformed entries. Both run on the IO dispatcher and go through one request
 * helper, which maps any exception to status 0, so callers get only a Boolean or a possibly empty
 * list.
 */
package com.oblafen.streamforge.library

import android.content.Context
import com.oblafen.streamforge.auth.SecureTokenStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LibrarySyncClient(context: Context) {
    /**
     * Holding the application context keeps the client from retaining a shorter-lived context such
     * as an Activity.
     */
    private val appContext = context.applicationContext
    private val tokenStore = SecureTokenStore(appContext)

    suspend fun pushProgress(
        profileId: String,
        items: List<SavedTitle>,
        removed: List<LibraryTombstone> = emptyList(),
    ): Boolean = withContext(Dispatchers.IO) {
        // Without a stored token nothing is sent and the call reports false.
        val token = tokenStore.load() ?: return@withContext false
        // Only removals from the continue-watching row are synced.
        val continueRemoved = removed.filter { it.category == "continue_watching" }
        // Nothing is sent when there is no work; for example, an empty items list plus removals
        // that are all in other categories returns false without a request.
        if (profileId.isBlank() || (items.isEmpty() && continueRemoved.isEmpty())) return@withContext false
        val payload = JSONObject()
            .put("profileId", profileId)
            .put(
                "items",
                JSONArray().apply {
                    // At most 100 items go out per call, and any beyond that are left out of this
                    // push.
                    items.take(100).forEach { item ->
                        put(
                            JSONObject()
                                .put("mediaType", item.type)
                                .put("mediaId", item.id)
                                .put("mediaTitle", item.name)
                                .put("poster", item.poster)
                                .put("videoId", item.videoId)
                                .put("videoTitle", item.videoTitle)
                                .put("season", item.season)
                                .put("episode", item.episode)
                                .put("positionMs", item.playbackPositionMs)
                                .put("durationMs", item.durationMs)
                                .put("watchedAt", item.watchedAt)
                                .put("updatedAtMs", item.savedAt),
                        )
                    }
                },
            )
        // The removedItems key is present only when there is at least one continue-watching
        // removal.
        if (continueRemoved.isNotEmpty()) {
            payload.put(
                "removedItems",
                JSONArray().apply {
                    // The same 100-entry cap applies to removals.
                    continueRemoved.take(100).forEach { tombstone ->
                        put(
                            JSONObject()
                                .put("mediaType", tombstone.mediaType)
                                .put("mediaId", tombstone.mediaId)
                                .put("videoId", tombstone.videoId.orEmpty())
                                .put("removedAtMs", tombstone.removedAt),
                        )
                    }
                },
            )
        }
        // Any 2xx counts as success; a failed connection yields status 0 and so false.
        request("PUT", "$ENDPOINT/library/progress", token, payload).status in 200..299
    }

    suspend fun pullProgress(profileId: String): List<SavedTitle> = withContext(Dispatchers.IO) {
        // A missing token gives the same empty list as an empty library, so callers cannot tell
        // the two apart.
        val token = tokenStore.load() ?: return@withContext emptyList()
        if (profileId.isBlank()) return@withContext emptyList()
        val response = request(
            "GET",
            "$ENDPOINT/library/progress?profileId=${URLEncoder.encode(profileId, "UTF-8")}",
            token,
        )
        // A non-2xx status, a body that is not a JSON object, or a missing items array all end in
        // an empty list.
        if (response.status !in 200..299) return@withContext emptyList()
        val root = runCatching { JSONObject(response.body) }.getOrNull() ?: return@withContext emptyList()
        val items = root.optJSONArray("items") ?: return@withContext emptyList()
        buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val mediaId = item.optString("mediaId").trim()
                val type = item.optString("mediaType").trim()
                // Entries without an id or a media type are dropped rather than failing the whole
                // pull.
                if (mediaId.isBlank() || type.isBlank()) continue
                // optLong gives 0 for absent keys, so an updatedAtMs of 0 or less falls back to
                // the current time, and a blank title falls back to mediaId. For season and
                // episode, has and isNull are checked first because optInt would turn a missing
                // value into 0.
                add(
                    SavedTitle(
                        id = mediaId,
                        type = type,
                        name = item.optString("mediaTitle").ifBlank { mediaId },
                        poster = item.optString("poster").takeIf { it.isNotBlank() },
                        background = null, description = null, year = null,
                        savedAt = item.optLong("updatedAtMs").takeIf { it > 0L } ?: System.currentTimeMillis(),
                        watchedAt = item.optLong("watchedAt").takeIf { it > 0L },
                        playbackPositionMs = item.optLong("positionMs"),
                        durationMs = item.optLong("durationMs"),
                        videoId = item.optString("videoId").takeIf { it.isNotBlank() },
                        videoTitle = item.optString("videoTitle").takeIf { it.isNotBlank() },
                        season = if (!item.has("season") || item.isNull("season")) null else item.optInt("season"),
                        episode = if (!item.has("episode") || item.isNull("episode")) null else item.optInt("episode"),
                    ),
                )
            }
        }
    }

    // Any failure yields status 0 with an empty body.
    private fun request(method: String, url: String, token: String, body: JSONObject? = null): Response {
        // The connection is kept outside the try so the catch block can still disconnect it.
        var opened: HttpURLConnection? = null
        return try {
            val connection = (URL(url).openConnection() as HttpURLConnection)
            opened = connection
            connection.requestMethod = method
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the reply, so the body must
            // already be written.
            val status = connection.responseCode
            // HttpURLConnection puts non-2xx bodies on errorStream, which may be null; the null is
            // turned into an empty body below.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            connection.disconnect()
            Response(status, responseText)
        } catch (_: Exception) {
            opened?.disconnect()
            Response(0, "")
        }
    }

    private data class Response(val status: Int, val body: String)

    companion object {
        private const val ENDPOINT = "https://sync-api.example"
    }
}
