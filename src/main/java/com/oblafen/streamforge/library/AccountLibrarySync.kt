package com.oblafen.streamforge.library

import android.content.Context
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.auth.SecureTokenStore
import com.oblafen.streamforge.social.SocialClient
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Same-profile library reconciliation with the account server: pulls remote progress,
 * merges the account snapshot, then pushes local history and tombstones.
 */
class AccountLibrarySync(
    context: Context,
    private val libraryManager: LibraryManager,
) {
    private val appContext = context.applicationContext
    private val tokenStore = SecureTokenStore(appContext)
    private val socialClient = SocialClient(appContext)
    private val progressClient = LibrarySyncClient(appContext)

    /**
     * Runs in a fixed order: pull remote progress, merge the account snapshot, then push. Any
     * thrown step, including a failed snapshot merge via getOrThrow, skips everything after it and
     * comes back as a failed Result. On success it returns the snapshot row count.
     */
    suspend fun sync(profileId: String): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            if (profileId.isBlank()) throw IllegalStateException("No active profile to sync")
            val pulled = progressClient.pullProgress(profileId)
            libraryManager.mergeRemoteProgress(pulled, profileId)
            val count = mergeFromAccount(profileId).getOrThrow()
            // State is read only after both merges, so the pushed data already includes pulled
            // progress and snapshot rows.
            val pushSnapshot = libraryManager.state.value
            // Only the first 40 history entries are pushed, together with all library tombstones.
            progressClient.pushProgress(profileId, pushSnapshot.history.take(40), pushSnapshot.libraryTombstones)
            socialClient.reconcileSnapshot(profileId, pushSnapshot)
            // Only the first eight characters of the profile id are logged.
            CrashLogger.log("Account library sync done profile=${profileId.take(8)} snapshotRows=$count progress=${pulled.size}")
            count
        }
    }

    /**
     * Can also be called on its own. It returns the raw number of snapshot rows received,
     * including rows that applySnapshot later skips.
     */
    suspend fun mergeFromAccount(profileId: String): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            if (profileId.isBlank()) throw IllegalStateException("No active profile to sync")
            // Fails before any network call when no token is stored.
            val token = tokenStore.load() ?: throw IllegalStateException("Sign in required")
            val endpoint = "$SNAPSHOT_ENDPOINT/social/snapshot?profileId=${URLEncoder.encode(profileId, "UTF-8")}"
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
            try {
                // Reading responseCode performs the request; non-2xx bodies come from errorStream,
                // which may be null.
                val code = connection.responseCode
                val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                if (code !in 200..299) {
                    // The error text comes from the body's "error" field. A blank field or a body
                    // that is not JSON falls back to the HTTP code message.
                    val message = runCatching { JSONObject(body.orEmpty()).optString("error") }.getOrNull()
                    throw IllegalStateException(message?.takeIf { it.isNotBlank() } ?: "Account sync failed (HTTP $code)")
                }
                val root = JSONObject(body.orEmpty())
                // A missing "items" array is treated as an empty snapshot, which still calls the
                // merge with empty lists.
                val items = root.optJSONArray("items") ?: JSONArray()
                applySnapshot(profileId, items)
                items.length()
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Sorts rows into favorites, likes and progress by category. All lists go to the library
     * manager in a single merge call.
     */
    private fun applySnapshot(profileId: String, items: JSONArray) {
        val favorites = mutableListOf<SavedTitle>()
        val likes = mutableListOf<SavedTitle>()
        val progress = mutableListOf<SavedTitle>()
        val watched = mutableSetOf<String>()
        val now = System.currentTimeMillis()

        for (index in 0 until items.length()) {
            val row = items.optJSONObject(index) ?: continue
            val mediaId = row.optString("mediaId").trim()
            val mediaType = row.optString("mediaType").trim()
            val title = row.optString("mediaTitle").trim()
            // Rows missing an id, type or title are dropped, but they still count in the total
            // returned by mergeFromAccount.
            if (mediaId.isBlank() || mediaType.isBlank() || title.isBlank()) continue
            val poster = if (row.isNull("poster")) null else row.optString("poster").takeIf { it.isNotBlank() }
            val year = if (row.isNull("year")) null else row.optString("year").takeIf { it.isNotBlank() }
            // A row without a readable timestamp gets the time of this merge.
            val updatedAt = parseUpdatedAtMs(row) ?: now
            val saved = SavedTitle(
                mediaId,
                mediaType,
                title,
                poster,
                null,
                year,
                null,
                updatedAt,
            )
            // Unknown or missing categories are ignored.
            when (row.optString("category")) {
                "favorite" -> favorites += saved
                "like" -> likes += saved
                "watched" -> {
                    // Watched rows are stored as completed, with watchedAt set to the same
                    // timestamp as updatedAt.
                    progress += saved.copy(
                        watchedAt = parseUpdatedAtMs(row) ?: now,
                    )
                    // The watched key has the form "type:id", e.g. "movie:42".
                    watched += "$mediaType:$mediaId"
                }
                "currently_watching" -> {
                    // Progress is encoded as a fraction of a fixed 100000 ms duration. For
                    // example, 150 clamps to 99, giving positionMs 99000. It never reaches 100, so
                    // these rows are never marked complete.
                    val pct = row.optInt("progressPercent", 0).coerceIn(0, 99)
                    progress += saved.copy(watchedAt = null, playbackPositionMs = pct * 1000L, durationMs = 100L * 1000L)
                }
            }
        }

        libraryManager.mergeAccountLibrary(
            profileId = profileId,
            favorites = favorites,
            liked = likes,
            history = progress,
            watchedTokens = watched,
        )
    }

    // Accepts epoch millis in "updatedAtMs" or "updatedAt", or an ISO-8601 instant in "updatedAt".
    private fun parseUpdatedAtMs(row: JSONObject): Long? {
        // A positive "updatedAtMs" wins over everything else.
        row.optLong("updatedAtMs").takeIf { it > 0L }?.let { return it }
        // A numeric "updatedAt" counts as millis only above 10^12. Smaller numbers fall through to
        // string parsing, which fails for them and returns null.
        row.optLong("updatedAt").takeIf { it > 1_000_000_000_000L }?.let { return it }
        val iso = row.optString("updatedAt").trim()
        if (iso.isBlank()) return null
        // Strings that are not valid ISO-8601 instants yield null instead of throwing.
        return runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
    }

    companion object {
        private const val SNAPSHOT_ENDPOINT = "https://account-sync.example"
    }
}
