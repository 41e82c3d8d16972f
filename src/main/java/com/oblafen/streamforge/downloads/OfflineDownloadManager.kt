/*
 * Keeps a persisted list of offline video downloads and fetches their files over HTTP into an
 * app-specific folder, capped by a storage limit. Every change to the list goes through a
 * synchronized block that rebuilds the list, writes it to SharedPreferences as JSON and then
 * publishes it on the items flow, so observers see only states that were saved. A download starts
 * from enqueue or attachSourceAndStart, streams bytes while checking a shared cancel set and the
 * storage limit, and then accepts the file only after size and header checks. On construction,
 * saved entries are reloaded and any unfinished or unplayable ones are marked FAILED.
 */
package com.oblafen.streamforge.downloads

import android.content.Context
import android.os.Environment
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.library.SavedTitle
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class OfflineDownloadManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Declaration order matters here: this initializer calls load and possibly persist, which read
     * prefs, so prefs must stay declared above it.
     */
    private val _items = MutableStateFlow(sanitizeLoaded(load()))
    val items: StateFlow<List<OfflineDownload>> = _items.asStateFlow()
    private val _storageLimitBytes = MutableStateFlow(loadStorageLimitBytes())
    val storageLimitBytes: StateFlow<Long> = _storageLimitBytes.asStateFlow()

    /**
     * Ids added by cancel are read by the copy loop in download before each chunk, so guard every
     * access with synchronized(cancelIds).
     */
    private val cancelIds = mutableSetOf<String>()

    /**
     * Uses the external Movies folder when Android provides one and falls back to
     * filesDir/downloads otherwise; the offline subfolder is created on every call if missing, so
     * callers can write into it right away.
     */
    fun downloadsDir(): File {
        val root = appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: File(appContext.filesDir, "downloads")
        val dir = File(root, "offline")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Sums every file under the folder, walking into subfolders, including the partial file of a
     * download in progress.
     */
    fun usedStorageBytes(): Long {
        val dir = downloadsDir()
        if (!dir.exists()) return 0L
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length().coerceAtLeast(0L) }
    }

    /**
     * Negative input is stored as 0, and a limit of 0 means unlimited everywhere in this class.
     */
    fun setStorageLimitBytes(bytes: Long) {
        val clamped = bytes.coerceAtLeast(0L)
        prefs.edit().putLong(KEY_STORAGE_LIMIT, clamped).apply()
        _storageLimitBytes.value = clamped
    }

    /**
     * For example, a limit of 5368709120 bytes shows as "5.0 GB", and 0 shows as "Unlimited".
     */
    fun storageLimitLabel(): String {
        val limit = _storageLimitBytes.value
        return if (limit <= 0L) "Unlimited" else formatBytes(limit)
    }

    /**
     * An entry counts only if its file still exists on disk and is at least MIN_PLAYABLE_BYTES
     * (262144 bytes), so a file deleted outside this class is not returned even while its entry
     * says COMPLETE.
     */
    fun findComplete(mediaId: String, type: String, videoId: String?): OfflineDownload? =
        _items.value.firstOrNull {
            it.status == DownloadStatus.COMPLETE &&
                it.title.id == mediaId &&
                it.title.type == type &&
                it.title.videoId == videoId &&
                !it.localPath.isNullOrBlank() &&
                File(it.localPath!!).exists() &&
                File(it.localPath!!).length() >= MIN_PLAYABLE_BYTES
        }

    /**
     * Matches only QUEUED entries that still have no source URL. A null videoId query matches any
     * entry, and a stored null videoId matches any query, so a pending movie-level entry can be
     * reused for an episode request.
     */
    fun findPending(mediaId: String, type: String, videoId: String?): OfflineDownload? =
        _items.value.firstOrNull {
            it.status == DownloadStatus.QUEUED &&
                it.sourceUrl.isBlank() &&
                it.title.id == mediaId &&
                it.title.type == type &&
                (videoId == null || it.title.videoId == videoId || it.title.videoId == null)
        }

    suspend fun enqueue(
        title: SavedTitle,
        sourceUrl: String = "",
        requestHeaders: Map<String, String> = emptyMap()
    ): OfflineDownload {
        // The storage check runs before anything else and is not caught here, so
        // StorageLimitExceededException reaches the caller. Because download is awaited inline,
        // this call suspends until the whole file has been fetched or has failed.
        return withContext(Dispatchers.IO) {
            ensureUnderStorageLimit(0L)
            val pending = findPending(title.id, title.type, title.videoId)
            // With no source yet, an existing pending entry is returned as it is instead of adding
            // a duplicate.
            if (pending != null && sourceUrl.isBlank()) return@withContext pending
            if (pending != null && sourceUrl.isNotBlank()) {
                attachSourceAndStart(pending.id, sourceUrl, requestHeaders)
                // Reads the list again rather than returning pending, because attachSourceAndStart
                // has replaced that entry with an updated copy.
                return@withContext _items.value.first { it.id == pending.id }
            }
            val item = OfflineDownload(
                id = "dl_${UUID.randomUUID()}",
                title = title,
                sourceUrl = sourceUrl.trim(),
                requestHeaders = requestHeaders,
                status = DownloadStatus.QUEUED,
                error = if (sourceUrl.isBlank()) "Waiting for a playable source" else null
            )
            // New entries are put at the front, so the list runs newest first.
            synchronized(this) {
                val next = listOf(item) + _items.value
                persist(next)
                _items.value = next
            }
            // Only http or https URLs start a download; any other non-blank source leaves the
            // entry QUEUED with no error text.
            if (item.sourceUrl.startsWith("http://", true) || item.sourceUrl.startsWith("https://", true)) {
                download(item.id)
            }
            // Returns the current state after download, which may be COMPLETE, FAILED or
            // CANCELLED.
            _items.value.first { it.id == item.id }
        }
    }

    suspend fun attachSourceAndStart(
        id: String,
        sourceUrl: String,
        requestHeaders: Map<String, String> = emptyMap()
    ): Boolean = withContext(Dispatchers.IO) {
        // Returns false without touching the entry when the URL is blank or not http(s), when the
        // id is unknown, or when the entry is neither QUEUED nor FAILED, so entries that are
        // DOWNLOADING, COMPLETE or CANCELLED are never restarted here.
        val url = sourceUrl.trim()
        if (url.isBlank()) return@withContext false
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) return@withContext false
        val item = _items.value.find { it.id == id } ?: return@withContext false
        if (item.status != DownloadStatus.QUEUED && item.status != DownloadStatus.FAILED) return@withContext false
        try {
            ensureUnderStorageLimit(0L)
        } catch (e: StorageLimitExceededException) {
            // A full storage area is reported on the entry itself as FAILED with the limit
            // message, instead of throwing to the caller.
            update(id) {
                it.copy(
                    status = DownloadStatus.FAILED,
                    error = e.message,
                    updatedAtMs = System.currentTimeMillis()
                )
            }
            return@withContext false
        }
        update(id) {
            it.copy(
                sourceUrl = url,
                status = DownloadStatus.QUEUED,
                error = null,
                requestHeaders = if (requestHeaders.isNotEmpty()) requestHeaders else it.requestHeaders,
                updatedAtMs = System.currentTimeMillis()
            )
        }
        // Still a StorageLimitExceededException raised during the transfer is rethrown by
        // download, so it can leave this method instead of false.
        download(id)
        true
    }

    /**
     * The status turns CANCELLED at once; if a transfer is running, its loop sees the id before
     * the next read, deletes the partial file and writes CANCELLED again.
     */
    fun cancel(id: String) {
        synchronized(cancelIds) { cancelIds.add(id) }
        update(id) { it.copy(status = DownloadStatus.CANCELLED, updatedAtMs = System.currentTimeMillis()) }
    }

    /**
     * Besides the recorded localPath, every file in the folder whose name begins with the id is
     * removed, which covers a partial "<id>.<ext>" file from a transfer that never set localPath.
     */
    fun delete(id: String) {
        val item = _items.value.find { it.id == id }
        item?.localPath?.let { path ->
            runCatching { File(path).delete() }
        }
        downloadsDir().listFiles()?.filter { it.name.startsWith(id) }?.forEach { runCatching { it.delete() } }
        synchronized(this) {
            val next = _items.value.filterNot { it.id == id }
            persist(next)
            _items.value = next
        }
    }

    /**
     * Throws when usage plus extraBytes reaches the limit, not only when it passes it. For
     * example, with a 5 GB limit, 4.5 GB used and extraBytes of 600 MB, the total is 5.1 GB and it
     * throws; with extraBytes 0 it throws once usage alone is 5 GB.
     */
    private fun ensureUnderStorageLimit(extraBytes: Long) {
        val limit = _storageLimitBytes.value
        if (limit <= 0L) return
        val used = usedStorageBytes()
        val after = used + extraBytes.coerceAtLeast(0L)
        if (after >= limit) {
            throw StorageLimitExceededException(
                "Download storage limit reached (${formatBytes(limit)}). " +
                    "Free space in My Stuff → Downloads or raise the limit in Settings → Downloads."
            )
        }
    }

    private suspend fun download(id: String) {
        withContext(Dispatchers.IO) {
            // The entry is read before it is marked DOWNLOADING, so item holds the source URL and
            // headers as they were at start.
            val item = _items.value.find { it.id == id } ?: return@withContext
            update(id) {
                it.copy(
                    status = DownloadStatus.DOWNLOADING,
                    error = null,
                    updatedAtMs = System.currentTimeMillis()
                )
            }
            // Holds the connection outside try so the catch block can disconnect it even when the
            // failure happens before conn is assigned.
            var opened: HttpURLConnection? = null
            try {
                ensureUnderStorageLimit(0L)
                val conn = (URL(item.sourceUrl).openConnection() as HttpURLConnection).also { opened = it }.apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                    // Only the exact keys "User-Agent" and "user-agent" are looked up here, and
                    // only "Accept" for Accept, while the loop below skips both names in any case,
                    // so a header such as "ACCEPT" is dropped rather than sent.
                    setRequestProperty(
                        "User-Agent",
                        item.requestHeaders["User-Agent"] ?: item.requestHeaders["user-agent"] ?: DEFAULT_USER_AGENT
                    )
                    setRequestProperty("Accept", item.requestHeaders["Accept"] ?: "*/*")
                    item.requestHeaders.forEach { (k, v) ->
                        if (!k.equals("User-Agent", true) && !k.equals("Accept", true) && k.isNotBlank() && v.isNotBlank()) {
                            setRequestProperty(k, v)
                        }
                    }
                }
                val code = conn.responseCode
                // Redirects are followed first, so this code belongs to the final response;
                // anything outside 200–299 fails the entry with the code in its error text.
                if (code !in 200..299) {
                    conn.disconnect()
                    throw IllegalStateException("Download server returned $code")
                }
                val contentType = conn.contentType.orEmpty()
                // Rejects HTML, JSON, plain text and XML responses before any bytes are written,
                // since these are usually error pages rather than video.
                if (looksLikeNonMediaContentType(contentType)) {
                    conn.disconnect()
                    throw IllegalStateException("Source returned non-video content ($contentType)")
                }
                // contentLengthLong is -1 when the server sends no length; that becomes 0, which
                // turns off the upfront size check and the incomplete-file check below.
                val total = conn.contentLengthLong.takeIf { it > 0L } ?: 0L
                if (total > 0L) ensureUnderStorageLimit(total)
                val ext = guessExtension(contentType, item.sourceUrl)
                val out = File(downloadsDir(), "$id$ext")
                // Measured before the output file is opened, so the new file adds nothing to this
                // baseline; the loop adds the bytes it has written instead.
                val baselineUsed = usedStorageBytes()
                var downloaded = 0L
                var lastUiTick = 0L
                conn.inputStream.use { input ->
                    out.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Checked before each read, so cancellation takes effect within one 64
                            // KB chunk or one blocked read, bounded by the 60 s read timeout.
                            val cancelled = synchronized(cancelIds) { cancelIds.contains(id) }
                            if (cancelled) {
                                conn.disconnect()
                                out.delete()
                                update(id) {
                                    it.copy(
                                        status = DownloadStatus.CANCELLED,
                                        updatedAtMs = System.currentTimeMillis()
                                    )
                                }
                                // Leaving from inside both use blocks still closes the input and
                                // output streams.
                                return@withContext
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            val limit = _storageLimitBytes.value
                            // The limit is read again for each chunk, so lowering it in settings
                            // stops a running transfer. The test is strict here, unlike
                            // ensureUnderStorageLimit: with a 1000-byte limit, 900 baseline and
                            // 100 just read, 1000 is not over the limit and the chunk is written.
                            if (limit > 0L && baselineUsed + downloaded + read > limit) {
                                conn.disconnect()
                                out.delete()
                                throw StorageLimitExceededException(
                                    "Stopped: would exceed your ${formatBytes(limit)} download limit."
                                )
                            }
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Throttle progress updates
                            val now = System.currentTimeMillis()
                            // The first chunk always publishes because lastUiTick starts at 0;
                            // after that at most one persist and flow update happens per 400 ms,
                            // which keeps SharedPreferences writes off every chunk.
                            if (now - lastUiTick > 400L) {
                                lastUiTick = now
                                update(id) {
                                    it.copy(
                                        bytesDownloaded = downloaded,
                                        bytesTotal = total,
                                        updatedAtMs = now
                                    )
                                }
                            }
                        }
                    }
                }
                conn.disconnect()
                val finalSize = out.length()
                // A shorter file than the announced length means the stream ended early. For
                // example, 3 MB of 10 MB is deleted and reported as "Incomplete download (3 MB of
                // 10 MB)".
                if (total > 0L && finalSize < total) {
                    out.delete()
                    throw IllegalStateException("Incomplete download (${formatBytes(finalSize)} of ${formatBytes(total)})")
                }
                if (finalSize < MIN_PLAYABLE_BYTES) {
                    out.delete()
                    throw IllegalStateException("Downloaded file is too small to be a video")
                }
                if (!looksLikeMediaFile(out)) {
                    out.delete()
                    throw IllegalStateException("Downloaded file is not a playable video")
                }
                // localPath is set only on success, so findComplete and sanitizeLoaded see a path
                // only for files that passed every check above.
                update(id) {
                    it.copy(
                        status = DownloadStatus.COMPLETE,
                        localPath = out.absolutePath,
                        bytesDownloaded = finalSize,
                        bytesTotal = if (total > 0L) total else finalSize,
                        updatedAtMs = System.currentTimeMillis()
                    )
                }
                CrashLogger.log("Offline download complete id=$id bytes=$finalSize")
            } catch (t: Throwable) {
                opened?.disconnect()
                CrashLogger.log("Offline download failed id=$id: ${t.message}")
                update(id) {
                    it.copy(
                        status = DownloadStatus.FAILED,
                        error = t.message ?: "Download failed",
                        updatedAtMs = System.currentTimeMillis()
                    )
                }
                // Only the storage-limit failure reaches the caller; all other errors are reported
                // only through the entry's status and error text.
                if (t is StorageLimitExceededException) throw t
            }
        }
    }

    /**
     * Holding the lock across map, persist and publish stops two concurrent updates from each
     * starting from the same old list and losing one change.
     */
    private fun update(id: String, transform: (OfflineDownload) -> OfflineDownload) {
        synchronized(this) {
            val next = _items.value.map { if (it.id == id) transform(it) else it }
            persist(next)
            _items.value = next
        }
    }

    /**
     * org.json drops a key whose value is null, so null fields such as localPath or error are
     * simply absent in the stored JSON.
     */
    private fun persist(items: List<OfflineDownload>) {
        val array = JSONArray()
        items.forEach { item ->
            val headers = JSONObject()
            item.requestHeaders.forEach { (k, v) -> headers.put(k, v) }
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("sourceUrl", item.sourceUrl)
                    .put("localPath", item.localPath)
                    .put("status", item.status.name)
                    .put("bytesDownloaded", item.bytesDownloaded)
                    .put("bytesTotal", item.bytesTotal)
                    .put("error", item.error)
                    .put("requestHeaders", headers)
                    .put("createdAtMs", item.createdAtMs)
                    .put("updatedAtMs", item.updatedAtMs)
                    .put("title", titleToJson(item.title))
            )
        }
        // apply writes asynchronously, so the flow may already show a state before it reaches
        // disk.
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    private fun load(): List<OfflineDownload> {
        // A missing key yields an empty list, and any parse error in the array yields an empty
        // list as well, through getOrDefault below.
        val raw = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // Non-object array elements and entries without a title object are skipped
                    // rather than failing the whole load.
                    val o = array.optJSONObject(i) ?: continue
                    val titleObj = o.optJSONObject("title") ?: continue
                    val headersObj = o.optJSONObject("requestHeaders")
                    val headers = mutableMapOf<String, String>()
                    if (headersObj != null) {
                        headersObj.keys().forEach { key ->
                            val v = headersObj.optString(key)
                            if (key.isNotBlank() && v.isNotBlank()) headers[key] = v
                        }
                    }
                    add(
                        OfflineDownload(
                            id = o.optString("id"),
                            title = jsonToTitle(titleObj),
                            sourceUrl = o.optString("sourceUrl"),
                            localPath = o.optString("localPath").takeIf { it.isNotBlank() },
                            status = runCatching { DownloadStatus.valueOf(o.optString("status")) }
                                .getOrDefault(DownloadStatus.FAILED),
                            bytesDownloaded = o.optLong("bytesDownloaded"),
                            bytesTotal = o.optLong("bytesTotal"),
                            error = o.optString("error").takeIf { it.isNotBlank() },
                            requestHeaders = headers,
                            createdAtMs = o.optLong("createdAtMs"),
                            updatedAtMs = o.optLong("updatedAtMs")
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * COMPLETE entries are rechecked: a missing file, one under `MIN_PLAYABLE_BYTES`, or one
     * failing the header check turns the entry FAILED. A DOWNLOADING entry left over from an
     * earlier process also turns FAILED. Prefs are rewritten only if something changed.
     */
    private fun sanitizeLoaded(items: List<OfflineDownload>): List<OfflineDownload> {
        var changed = false
        // Runs once from the constructor on the loaded list.
        val cleaned = items.map { item ->
            if (item.status == DownloadStatus.COMPLETE) {
                val file = item.localPath?.let { File(it) }
                val bad = file == null || !file.exists() ||
                    file.length() < MIN_PLAYABLE_BYTES || !looksLikeMediaFile(file)
                if (bad) {
                    changed = true
                    item.copy(
                        status = DownloadStatus.FAILED,
                        error = "Incomplete or unplayable download — try again",
                        updatedAtMs = System.currentTimeMillis()
                    )
                } else {
                    item
                }
            } else if (item.status == DownloadStatus.DOWNLOADING) {
                changed = true
                item.copy(
                    status = DownloadStatus.FAILED,
                    error = "Download interrupted — try again",
                    updatedAtMs = System.currentTimeMillis()
                )
            } else {
                item
            }
        }
        if (changed) persist(cleaned)
        return cleaned
    }

    private fun loadStorageLimitBytes(): Long =
        if (prefs.contains(KEY_STORAGE_LIMIT)) {
            prefs.getLong(KEY_STORAGE_LIMIT, DEFAULT_STORAGE_LIMIT_BYTES).coerceAtLeast(0L)
        } else {
            DEFAULT_STORAGE_LIMIT_BYTES
        }

    private fun titleToJson(t: SavedTitle): JSONObject = JSONObject()
        .put("id", t.id)
        .put("type", t.type)
        .put("name", t.name)
        .put("poster", t.poster)
        .put("background", t.background)
        .put("year", t.year)
        .put("description", t.description)
        .put("videoId", t.videoId)
        .put("videoTitle", t.videoTitle)
        .put("season", t.season)
        .put("episode", t.episode)

    private fun jsonToTitle(o: JSONObject): SavedTitle = SavedTitle(
        id = o.optString("id"),
        type = o.optString("type"),
        name = o.optString("name"),
        poster = o.optString("poster").takeIf { it.isNotBlank() },
        background = o.optString("background").takeIf { it.isNotBlank() },
        year = o.optString("year").takeIf { it.isNotBlank() },
        description = o.optString("description").takeIf { it.isNotBlank() },
        videoId = o.optString("videoId").takeIf { it.isNotBlank() },
        videoTitle = o.optString("videoTitle").takeIf { it.isNotBlank() },
        season = if (o.has("season") && !o.isNull("season")) o.optInt("season") else null,
        episode = if (o.has("episode") && !o.isNull("episode")) o.optInt("episode") else null
    )

    /**
     * The content type wins over the URL. For example, "video/mp4" gives ".mp4";
     * "application/octet-stream" with ".../film.mkv?sig=x" strips the query and gives ".mkv";
     * anything unrecognised falls back to ".mp4". Any type containing "mp4", such as "audio/mp4",
     * also gives ".mp4".
     */
    private fun guessExtension(contentType: String?, url: String): String {
        val ct = contentType?.lowercase().orEmpty()
        return when {
            ct.contains("mp4") -> ".mp4"
            ct.contains("matroska") || ct.contains("mkv") -> ".mkv"
            ct.contains("webm") -> ".webm"
            ct.contains("mpegts") || ct.contains("mp2t") -> ".ts"
            else -> {
                val path = url.substringBefore('?').lowercase()
                when {
                    path.endsWith(".mkv") -> ".mkv"
                    path.endsWith(".webm") -> ".webm"
                    path.endsWith(".ts") -> ".ts"
                    else -> ".mp4"
                }
            }
        }
    }

    companion object {
        private const val PREFS = "cinemize_downloads"
        private const val KEY_ITEMS = "items"
        private const val KEY_STORAGE_LIMIT = "storage_limit_bytes"
        /**
         * 5 × 1024³ = 5368709120 bytes.
         */
        private const val DEFAULT_STORAGE_LIMIT_BYTES = 5L * 1024L * 1024L * 1024L
        /**
         * 256 × 1024 = 262144 bytes, used by the checks in download, findComplete, sanitizeLoaded
         * and looksLikeMediaFile.
         */
        private const val MIN_PLAYABLE_BYTES = 256L * 1024L
        private const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android) Cinemize/1.0"

        /**
         * Uses binary units with one decimal only for GB. For example, 1610612736 gives "1.5 GB",
         * 5242880 gives "5 MB" and 900 gives "900 B"; String.format follows the default locale, so
         * the decimal separator can vary.
         */
        fun formatBytes(bytes: Long): String = when {
            bytes >= 1024L * 1024L * 1024L -> String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
            bytes >= 1024L * 1024L -> String.format("%.0f MB", bytes / (1024.0 * 1024.0))
            bytes >= 1024L -> String.format("%.0f KB", bytes / 1024.0)
            else -> "$bytes B"
        }

        private fun looksLikeNonMediaContentType(contentType: String): Boolean {
            val ct = contentType.lowercase()
            return ct.contains("text/html") ||
                ct.contains("application/json") ||
                ct.contains("text/plain") ||
                ct.contains("application/xml") ||
                ct.contains("text/xml")
        }

        /**
         * Files under 16 bytes, or reads under 8 bytes, fail at once, and any I/O exception counts
         * as not media.
         */
        fun looksLikeMediaFile(file: File): Boolean {
            if (!file.exists() || file.length() < 16L) return false
            return runCatching {
                file.inputStream().use { input ->
                    val header = ByteArray(16)
                    val read = input.read(header)
                    // All three header checks below read only indexes 0 to 7, so 8 bytes is enough
                    // for them.
                    if (read < 8) return@use false
                    // MP4: ftyp at offset 4
                    if (header[4] == 'f'.code.toByte() &&
                        header[5] == 't'.code.toByte() &&
                        header[6] == 'y'.code.toByte() &&
                        header[7] == 'p'.code.toByte()
                    ) return@use true
                    // Matroska/WebM
                    if (header[0] == 0x1A.toByte() && header[1] == 0x45.toByte() &&
                        header[2] == 0xDF.toByte() && header[3] == 0xA3.toByte()
                    ) return@use true
                    // MPEG-TS
                    if (header[0] == 0x47.toByte()) return@use true // TS sync byte
                    // HTML pages and HLS playlists are not media files
                    val text = String(header, 0, read.coerceAtMost(12)).lowercase()
                    // Only the first 12 bytes are tested as text, lowercased, for an HTML start or
                    // an HLS playlist header.
                    if (text.contains("<!doctype") || text.contains("<html") || text.startsWith("#extm3u")) {
                        return@use false
                    }
                    // A header matching none of the known formats still passes when the file is at
                    // least MIN_PLAYABLE_BYTES long, so this is a filter for small error pages
                    // rather than a full format check.
                    file.length() >= MIN_PLAYABLE_BYTES
                }
            }.getOrDefault(false)
        }
    }
}
