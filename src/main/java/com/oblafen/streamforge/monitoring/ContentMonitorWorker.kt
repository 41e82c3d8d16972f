/*
 * Runs as a background job that reads the active profile's favorites from shared preferences,
 * fetches each title's metadata and streams over HTTP, and posts notifications for newly released
 * episodes and for titles that newly have a cached stream. doWork creates the notification channel
 * and loads the favorites. It then runs the episode check on series only and the stream check on
 * every favorite, each behind its own preference toggle. Both checks compare fresh results with a
 * baseline stored in the same preferences file and write the updated baseline back, so a title's
 * first check only records state and never notifies. Any exception thrown during the run makes the
 * job ask for a retry.
 */
package com.oblafen.streamforge.monitoring

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.oblafen.streamforge.MainActivity
import com.oblafen.streamforge.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ContentMonitorWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    /**
     * Holds favorites, watched sets, toggles and every baseline this worker reads and writes.
     */
    private val library = appContext.getSharedPreferences("streamforge_library", Context.MODE_PRIVATE)
    /**
     * Only its manifest URL set is read here.
     */
    private val addons = appContext.getSharedPreferences("stremio_addons", Context.MODE_PRIVATE)

    /**
     * Runs on the IO dispatcher because the network calls and preference reads below block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        runCatching {
            createChannel()
            // With no active profile the job does nothing and still reports success.
            val profile = library.getString("active_profile", null) ?: return@runCatching Result.success()
            val favorites = readFavorites("favorites_$profile")
            // Toggles that were never set count as enabled.
            if (library.getBoolean("episode_tracking_enabled", true)) {
                checkEpisodes(profile, favorites.filter { it.type == "series" })
            }
            if (library.getBoolean("rd_alerts_enabled", true)) {
                checkRd(favorites)
            }
        }.fold({ Result.success() }, { Result.retry() })
    }

    /**
     * Keeps three per-profile JSON objects keyed by "type:id": known holds every released episode
     * id last seen, pending holds new ids not yet watched, and counts holds pending sizes. For
     * example, if known lists e1 and e2 and metadata now lists e1, e2 and e3, then e3 joins
     * pending, the series moves to the front of favorites and one notification is posted.
     */
    private fun checkEpisodes(profileId: String, items: List<Favorite>) {
        val knownKey = "known_released_episodes_$profileId"
        val pendingKey = "pending_new_episodes_$profileId"
        val newEpisodeCountsKey = "new_episode_counts_$profileId"
        val known = readObject(knownKey)
        val pending = readObject(pendingKey)
        // Rebuilt empty on each run, so a series whose pending set empties drops out of the
        // counts.
        val newEpisodeCounts = JSONObject()
        val watched = library.getStringSet("watched_$profileId", emptySet()).orEmpty()
        items.forEach { item ->
            val token = "${item.type}:${item.id}"
            // A failed fetch skips the series and leaves its stored known and pending entries as
            // they were.
            val data = getJson("https://v3-cinemeta.strem.io/meta/${item.type}/${item.id}.json") ?: return@forEach
            val meta = data.optJSONObject("meta") ?: return@forEach
            val releasedEpisodes = releasedEpisodes(meta.optJSONArray("videos"))
            // A linked set keeps the metadata order when the ids are stored back.
            val released = releasedEpisodes.mapTo(linkedSetOf()) { it.id }
            // Separates a series never seen before, which only gets a baseline, from one whose
            // stored list is empty.
            val hadBaseline = known.has(token)
            val oldIds = known.optJSONArray(token).toStringSet()
            val pendingIds = pending.optJSONArray(token).toStringSet().toMutableSet()

            if (hadBaseline) {
                val newIds = released - oldIds
                if (newIds.isNotEmpty()) {
                    pendingIds += newIds
                    bumpFavoriteToFront(profileId, item.id, item.type)
                    if (library.getBoolean("episode_notifications_enabled", true)) {
                        notifyNewEpisodes(item, releasedEpisodes.filter { it.id in newIds })
                    }
                }
            }

            // Never keep alerts for episodes deleted from the released list.
            pendingIds.retainAll(released)
            // Watched entries mark either a whole series by its token or one episode as
            // "token:episodeId".
            if (token in watched) pendingIds.clear() else pendingIds.removeAll { episodeId -> "$token:$episodeId" in watched }
            known.put(token, released.toJsonArray())
            val episodeSnapshotKey = "known_episodes_${profileId}_${item.type}_${item.id}"
            // Refreshes this snapshot only when it already exists and never creates it.
            if (library.contains(episodeSnapshotKey)) {
                library.edit().putStringSet(episodeSnapshotKey, HashSet(released)).apply()
            }
            if (pendingIds.isEmpty()) pending.remove(token) else {
                pending.put(token, pendingIds.toJsonArray())
                newEpisodeCounts.put(token, pendingIds.size)
            }
        }
        // Drops stored entries for series no longer among the favorites passed in.
        val validTokens = items.mapTo(hashSetOf()) { "${it.type}:${it.id}" }
        known.removeMissingSeries(validTokens)
        pending.removeMissingSeries(validTokens)
        // Writes all three objects in one asynchronous edit.
        library.edit()
            .putString(knownKey, known.toString())
            .putString(pendingKey, pending.toString())
            .putString(newEpisodeCountsKey, newEpisodeCounts.toString())
            .apply()
    }

    private data class EpisodeInfo(
        val id: String,
        val title: String?,
        val season: Int?,
        val episode: Int?,
    )

    /**
     * Keeps only entries that have a non-blank id and a parseable release time that is not in the
     * future. A season or episode that is missing or negative becomes null.
     */
    private fun releasedEpisodes(videos: JSONArray?): List<EpisodeInfo> {
        if (videos == null) return emptyList()
        val now = Instant.now()
        val out = mutableListOf<EpisodeInfo>()
        for (i in 0 until videos.length()) {
            val video = videos.optJSONObject(i) ?: continue
            val id = video.optString("id").trim()
            if (id.isBlank()) continue
            val released = parseReleaseInstant(video.optString("released")) ?: continue
            if (released.isAfter(now)) continue
            out += EpisodeInfo(
                id = id,
                title = video.optString("title").trim(),
                season = video.optInt("season", -1).takeIf { it >= 0 },
                episode = video.optInt("episode", -1).takeIf { it >= 0 },
            )
        }
        return out
    }

    // Accepts a full ISO instant, otherwise falls back to the leading date at UTC midnight.
    private fun parseReleaseInstant(raw: String): Instant? {
        val value = raw.trim()
        if (value.isBlank()) return null
        return runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching {
                // Reached when Instant.parse fails, for example on a value without a zone. Only
                // the first ten characters are parsed as a date.
                LocalDate.parse(value.take(10))
                    .atStartOfDay()
                    .toInstant(ZoneOffset.UTC)
            }.getOrNull()
    }

    private fun notifyNewEpisodes(item: Favorite, newEpisodes: List<EpisodeInfo>) {
        if (newEpisodes.isEmpty()) return
        // Compares by season and then by episode, with missing values treated as -1. Only the
        // single-episode text uses it.
        val latest = newEpisodes.maxWithOrNull(compareBy<EpisodeInfo> { it.season ?: -1 }.thenBy { it.episode ?: -1 })
        // One episode with season 2, episode 5 and a title reads "S2 • E5 • Title". With none of
        // the three, the series name is used. Three episodes read "3 new episodes".
        val detail = when {
            newEpisodes.size == 1 -> listOfNotNull(
                latest?.season?.let { "S$it" },
                latest?.episode?.let { "E$it" },
                latest?.title?.takeIf { it.isNotBlank() },
            ).joinToString(" • ").ifBlank { item.name }

            else -> "${newEpisodes.size} new episodes"
        }
        // The offset keeps these ids apart from the stream alerts at +2000, and a later alert for
        // the same series replaces the earlier one.
        notify(
            id = "${item.type}:${item.id}".hashCode() + 1000,
            title = "New episode available",
            text = "${item.name} • $detail",
        )
    }

    /**
     * Marks a title available when any addon returns a stream that counts as cached. A
     * notification goes out only when the stored state for that title turns from false to true.
     */
    private fun checkRd(items: List<Favorite>) {
        val states = JSONObject(library.getString("rd_states", "{}") ?: "{}")
        val rdAvailableIds = library.getStringSet("rd_available_ids", emptySet()).orEmpty().toMutableSet()
        val manifests = addons.getStringSet("manifest_urls", emptySet()).orEmpty()
            .filterNot { it.contains("cinemeta", true) }
        items.forEach { item ->
            val token = "${item.type}:${item.id}"
            val streamVideoId = if (item.type == "series") {
                val data = getJson("https://v3-cinemeta.strem.io/meta/series/${item.id}.json")
                val videos = data?.optJSONObject("meta")?.optJSONArray("videos")
                // Series are checked by the last released episode in metadata order. Without
                // metadata, the series id itself is used.
                releasedEpisodes(videos).lastOrNull()?.id ?: item.id
            } else item.id
            var available = false
            // The labelled break stops querying further addons as soon as one cached stream is
            // found.
            addon@ for (manifest in manifests) {
                val base = manifest.removeSuffix("/manifest.json")
                // An id containing ':' is sent as %3A.
                val encoded = URLEncoder.encode(streamVideoId, "UTF-8")
                val data = getJson("$base/stream/${item.type}/$encoded.json") ?: continue
                val streams = data.optJSONArray("streams") ?: JSONArray()
                for (index in 0 until streams.length()) {
                    val stream = streams.optJSONObject(index) ?: continue
                    val label = stream.optString("name") + " " + stream.optString("title")
                    // Any one of these markers counts as cached: a label marker, ignoring case, or
                    // the cached behavior hint. Label markers are ignored when the label reads as
                    // uncached or as a pending download.
                    val uncachedLabel = label.contains("uncached", true) || label.contains("not cached", true) ||
                        Regex("""\[rd[ _-]?download]|download to debrid""", RegexOption.IGNORE_CASE).containsMatchIn(label)
                    // The uncached test has to come first because "uncached" contains "cached".
                    // "RD+ 1080p" counts as cached, while "[RD download] 1080p" does not, unless
                    // its behavior hint says so.
                    val cached = (!uncachedLabel && (label.contains("RD+", true) || label.contains("[RD", true) || label.contains("cached", true))) ||
                        stream.optJSONObject("behaviorHints")?.optBoolean("cached") == true
                    if (cached) { available = true; break@addon }
                }
            }
            // A title with no stored state only records its current state.
            val hasPrevious = states.has(token)
            val previous = states.optBoolean(token, false)
            if (hasPrevious && available && !previous) {
                // Ids are only added here and never removed.
                rdAvailableIds += token
                if (library.getBoolean("rd_notifications_enabled", true)) {
                    notify(token.hashCode() + 2000, "RD+ source available", item.name)
                }
            }
            states.put(token, available)
        }
        library.edit()
            .putString("rd_states", states.toString())
            .putStringSet("rd_available_ids", rdAvailableIds)
            .apply()
    }

    private data class Favorite(val id: String, val type: String, val name: String)
    /**
     * Unparseable JSON yields an empty list, and entries that are not objects are skipped. Missing
     * fields become empty strings.
     */
    private fun readFavorites(key: String): List<Favorite> {
        val array = runCatching { JSONArray(library.getString(key, "[]") ?: "[]") }.getOrDefault(JSONArray())
        return buildList(array.length()) {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                add(Favorite(item.optString("id"), item.optString("type"), item.optString("name")))
            }
        }
    }

    /**
     * Moves the matching favorite to the front of the stored array as a copy with a fresh savedAt
     * time. Nothing is written if no entry matches.
     */
    private fun bumpFavoriteToFront(profileId: String, id: String, type: String) {
        val key = "favorites_$profileId"
        val array = runCatching { JSONArray(library.getString(key, "[]") ?: "[]") }.getOrDefault(JSONArray())
        val ordered = mutableListOf<JSONObject>()
        var bumped: JSONObject? = null
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            if (item.optString("id") == id && item.optString("type") == type) {
                bumped = JSONObject(item.toString()).put("savedAt", System.currentTimeMillis())
            } else ordered += item
        }
        if (bumped == null) return

        val next = JSONArray()
        next.put(bumped)
        ordered.forEach(next::put)
        library.edit().putString(key, next.toString()).apply()
    }

    /**
     * Returns null on any failure: connection errors, a non-2xx status, a timeout (12 s to
     * connect, 18 s to read) or a body that is not a JSON object.
     */
    private fun getJson(url: String): JSONObject? = runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000
            readTimeout = 18000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Cinemize/1")
        }
        // The finally block disconnects even when a non-2xx status returns early.
        try {
            if (connection.responseCode !in 200..299) return@runCatching null
            connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    /**
     * Called on every run. Creating a channel whose id already exists does not duplicate it.
     */
    private fun createChannel() {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Cinemize updates", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "New episodes and RD+ availability"
        })
    }

    private fun notify(id: Int, title: String, text: String) {
        // On Android 13 and later without the notification permission, the alert is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val intent = Intent(applicationContext, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        // Using the notification id as the request code gives each alert its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes it when reused.
        val pending = PendingIntent.getActivity(applicationContext, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID).setSmallIcon(R.drawable.cinemize_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        NotificationManagerCompat.from(applicationContext).notify(id, notification)
    }

    /**
     * A missing or corrupt value yields an empty object.
     */
    private fun readObject(key: String): JSONObject = runCatching { JSONObject(library.getString(key, "{}") ?: "{}") }.getOrDefault(JSONObject())
    /**
     * Blank entries are dropped, and a null array gives an empty set.
     */
    private fun JSONArray?.toStringSet(): Set<String> = if (this == null) emptySet() else buildSet {
        for (i in 0 until length()) optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
    }
    private fun Collection<String>.toJsonArray(): JSONArray = JSONArray().also { array -> forEach(array::put) }

    private fun JSONObject.removeMissingSeries(allowedTokens: Set<String>) {
        // Obsolete keys are collected into a list first so the object is not changed while its key
        // iterator is in use.
        val obsolete = keys().asSequence().filter { it !in allowedTokens }.toList()
        obsolete.forEach { remove(it) }
    }

    /**
     * The same id is used for creating the channel and for posting to it.
     */
    private companion object { const val CHANNEL_ID = "streamforge_updates" }
}
