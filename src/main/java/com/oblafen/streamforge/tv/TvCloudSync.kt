/*
 * Downloads a profile's library snapshot over HTTPS and writes it into local storage, replacing
 * what that profile had before. hydrateFreshProfile sends a GET request carrying the bearer token
 * from SecureTokenStore. applySnapshot then sorts the returned items into favorites, liked,
 * history and a watched set. These are saved in SharedPreferences under keys that end in the
 * profile id. The write happens before LibraryManager.refresh is called, so the manager reloads
 * the new data.
 */
package com.oblafen.streamforge.tv

import android.content.Context
import android.content.SharedPreferences
import com.oblafen.streamforge.auth.SecureTokenStore
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.SavedTitle
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val SNAPSHOT_ENDPOINT = "https://streamforge-auth.example"

class TvCloudSync(
    context: Context,
    private val libraryManager: LibraryManager,
) {
    private val appContext = context.applicationContext
    private val tokenStore = SecureTokenStore(appContext)
    private val prefs: SharedPreferences = appContext.getSharedPreferences("streamforge_library", Context.MODE_PRIVATE)

    /**
     * Runs on the IO dispatcher. runCatching turns any failure into a failed Result instead of a
     * thrown exception: a missing token, a non-2xx status, or malformed JSON. On success the value
     * is items.length(), which counts raw array entries, including ones that applySnapshot skips.
     */
    suspend fun hydrateFreshProfile(profileId: String): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokenStore.load() ?: error("Sign in required")
            val url = URL("$SNAPSHOT_ENDPOINT/social/snapshot?profileId=${URLEncoder.encode(profileId, "UTF-8")}")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
            try {
                val statusCode = connection.responseCode
                // errorStream can be null. The body is then null, and orEmpty makes the error
                // parse below fail, which leads to the generic message.
                val body = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                    ?.let { stream -> BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() } }
                if (statusCode !in 200..299) {
                    // The error body is parsed in its own runCatching so that a non-JSON error
                    // page still yields a message. A blank "error" field falls back as well.
                    val message = runCatching { JSONObject(body.orEmpty()).optString("error") }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: "Account sync failed"
                    error(message)
                }
                // A missing "items" array counts as empty, so the profile's stored lists are
                // overwritten with empty ones.
                val items = JSONObject(body.orEmpty()).optJSONArray("items") ?: JSONArray()
                applySnapshot(profileId, items)
                // SharedPreferences.apply updates the in-memory copy at once, so refresh sees the
                // new values even before the disk write finishes.
                libraryManager.refresh()
                items.length()
            } finally {
                // Runs on both the success and the failure paths.
                connection.disconnect()
            }
        }
    }

    /**
     * Entries that are not objects, or that have a blank id, type or title, are skipped. Entries
     * with an unrecognised category are dropped silently.
     */
    private fun applySnapshot(profileId: String, items: JSONArray) {
        val favorites = mutableListOf<SavedTitle>()
        val liked = mutableListOf<SavedTitle>()
        val history = mutableListOf<SavedTitle>()
        // Keeps insertion order and removes duplicate "type:id" keys.
        val watched = linkedSetOf<String>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val id = item.optString("mediaId").trim()
            val mediaType = item.optString("mediaType").trim()
            val name = item.optString("mediaTitle").trim()
            if (id.isBlank() || mediaType.isBlank() || name.isBlank()) continue
            val title = SavedTitle(
                id = id,
                type = mediaType,
                name = name,
                poster = if (item.isNull("poster")) null else item.optString("poster").ifBlank { null },
                background = null,
                year = if (item.isNull("year")) null else item.optString("year").ifBlank { null },
                description = null,
            )
            when (item.optString("category")) {
                "favorite" -> favorites += title
                "like" -> liked += title
                "currently_watching" -> {
                    // The percentage is stored as a position within a fixed 100 s duration.
                    val progress = item.optInt("progressPercent", 0).coerceIn(0, 99)
                    // Example: 42 becomes 42_000 of 100_000 ms. A value of 150 is clamped to 99,
                    // giving 99_000, so the position always stays below the duration.
                    history += title.copy(playbackPositionMs = progress * 1_000L, durationMs = 100_000L)
                }
                "watched" -> {
                    // The timestamp is the time of this sync, not a value taken from the snapshot.
                    history += title.copy(watchedAt = System.currentTimeMillis())
                    watched += "$mediaType:$id"
                }
            }
        }
        // All four keys are written in one editor, so they change together.
        prefs.edit()
            .putString("favorites_$profileId", favorites.toJson())
            .putString("liked_$profileId", liked.toJson())
            .putString("history_$profileId", history.toJson())
            .putStringSet("watched_$profileId", watched)
            .apply()
    }

    /**
     * In org.json, put with a null value removes the key, so null fields are left out of the
     * output.
     */
    private fun List<SavedTitle>.toJson(): String = JSONArray().apply {
        forEach { title ->
            put(JSONObject()
                .put("id", title.id)
                .put("type", title.type)
                .put("name", title.name)
                .put("poster", title.poster)
                .put("background", title.background)
                .put("year", title.year)
                .put("description", title.description)
                .put("savedAt", title.savedAt)
                .put("watchedAt", title.watchedAt)
                .put("playbackPositionMs", title.playbackPositionMs)
                .put("durationMs", title.durationMs)
                .put("videoId", title.videoId)
                .put("videoTitle", title.videoTitle)
                .put("season", title.season)
                .put("episode", title.episode))
        }
    }.toString()
}
