/*
 * Builds a short list of trailer previews for the user's saved and recommended titles. It posts
 * JSON to a preview service and, when that service returns too few results, fills the gaps from
 * each recommended title's own trailer link or from its fetched metadata. load and loadSingle both
 * run on the IO dispatcher and go through request, which parses the response into PreviewVideo
 * values and returns failures as an error string instead of throwing. loadRecommendedFallback
 * tries the item's trailerUrl first, then fetchCinemetaMeta and extractTrailerCandidates. The
 * class keeps no state between calls.
 */
package com.oblafen.streamforge.trailers

import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioMetaItem
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class PreviewClient {
    suspend fun load(
        library: LibraryState,
        catalog: List<StremioMetaItem>,
        recommendedItems: List<StremioMetaItem>
    ): PreviewLoadResult = withContext(Dispatchers.IO) {
        // Catalog entries are keyed by type and id so a saved item's year can be refreshed from
        // the live catalog; when there is no match or the live year is null, the saved year is
        // kept.
        val catalogByKey = catalog.associateBy { "${it.type}:${it.id}" }
        // Favorites come first, then history, then liked. distinctBy keeps the first occurrence,
        // so a title in two lists is sent once, and at most 24 are sent.
        val favorites = (library.favorites + library.history + library.liked)
            .distinctBy { "${it.type}:${it.id}" }
            .take(24)
            .map { item ->
                val live = catalogByKey["${item.type}:${item.id}"]
                JSONObject()
                    .put("id", item.id)
                    .put("type", item.type)
                    .put("name", item.name)
                    .put("year", live?.year ?: item.year)
            }
        // Unlike saved titles, recommended titles also send trailerUrl and are capped at 16 after
        // deduplication.
        val visibleRecommended = recommendedItems
            .distinctBy { "${it.type}:${it.id}" }
            .take(16)
            .map { item ->
                JSONObject()
                    .put("id", item.id)
                    .put("type", item.type)
                    .put("name", item.name)
                    .put("year", item.year)
                    .put("trailerUrl", item.trailerUrl)
            }
        val directPayload = JSONObject()
            .put("upcomingTitles", JSONArray(favorites))
            .put("recommendedTitles", JSONArray(visibleRecommended))

        // request never throws. A failure comes back as an empty list with an error, so the code
        // below only checks counts and the error field.
        val directResult = request(directPayload)
        val directVideos = directResult.videos
            .distinctBy { "${it.mediaType}:${it.mediaId}" }
            .take(8)

        // Three or more distinct direct results count as enough. For example, 5 results return at
        // once with no fallback lookups, while 2 results go on to the fallback.
        if (directVideos.size >= 3) {
            return@withContext directResult.copy(videos = directVideos)
        }
        // With no recommended titles there is nothing to fall back on. A service error is kept
        // first; otherwise a message is set only when no video was found.
        if (recommendedItems.isEmpty()) {
            val finalError = directResult.error ?: if (directVideos.isEmpty()) {
                "No upcoming trailers were found for your saved titles right now."
            } else null
            return@withContext directResult.copy(videos = directVideos, error = finalError)
        }

        // Request items are keyed as type:id and response videos as mediaType:mediaId. A
        // recommended title is skipped only when both sides use identical strings.
        val directKeys = directVideos
            .map { "${it.mediaType}:${it.mediaId}" }
            .toSet()

        // Fill the remaining slots with trailers looked up for recommended titles.
        val fallbackVideos = recommendedItems
            .filterNot { "${it.type}:${it.id}" in directKeys }
            .distinctBy { "${it.type}:${it.id}" }
            .take(8 - directVideos.size)
            .map { item ->
                async {
                    // Lookups run concurrently, and take limits them to the free slots: 2 direct
                    // videos allow 6 lookups. Titles with no usable trailer return null and are
                    // dropped.
                    loadRecommendedFallback(item)
                }
            }
            .awaitAll()
            .filterNotNull()

        val combined = (directVideos + fallbackVideos)
            .distinctBy { "${it.mediaType}:${it.mediaId}" }
            .take(8)

        // The service error is kept only when nothing was found at all; any fallback hit clears
        // it.
        val error = directResult.error.takeIf {
            combined.isEmpty()
        }
        PreviewLoadResult(combined, error)
    }

    suspend fun loadSingle(
        item: StremioMetaItem
    ): PreviewLoadResult = withContext(Dispatchers.IO) {
        // Sends the single title as a recommended title. If the service returns any video, that
        // result is used as is, and its error is null on success.
        val recommendedTitle = JSONObject()
            .put("id", item.id)
            .put("type", item.type)
            .put("name", item.name)
            .put("year", item.year)
            .put("trailerUrl", item.trailerUrl)

        val previewResult = request(
            JSONObject()
                .put("recommendedTitles", JSONArray(listOf(recommendedTitle)))
        )
        if (previewResult.videos.isNotEmpty()) {
            return@withContext previewResult
        }

        // The local fallback is tried next. The service error is reported only if the fallback
        // also finds nothing, and a generic message is used when the service gave none.
        val fallback = loadRecommendedFallback(item)?.let(::listOf).orEmpty()
        PreviewLoadResult(
            videos = fallback,
            error = if (fallback.isEmpty()) previewResult.error ?: "No trailer was found for this title." else null
        )
    }

    private fun request(payload: JSONObject): PreviewLoadResult {
        return try {
            val connection = (URL("https://preview-service.example/coming-soon").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 25_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Cinemize/1")
            }
            // disconnect runs in finally even if writing or reading throws. For non-2xx codes the
            // body is read from errorStream, which may be null and then becomes an empty string.
            val (status, body) = try {
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                code to (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
            } finally {
                connection.disconnect()
            }
            // Non-2xx responses discard the body and report the code; for example, 503 gives
            // "Preview service returned 503".
            if (status !in 200..299) {
                return PreviewLoadResult(emptyList(), error = "Preview service returned $status")
            }
            val data = JSONObject(body)
            // Results are read from previews, or from trailers when previews is absent, and are
            // empty when both are absent. A body that is not a JSON object throws and is caught
            // below.
            val previews = data.optJSONArray("previews") ?: data.optJSONArray("trailers") ?: JSONArray()
            val videos = (0 until previews.length()).mapNotNull { index ->
                val item = previews.optJSONObject(index) ?: return@mapNotNull null
                val videoId = item.optString("youtubeVideoId").trim()
                val mediaId = item.optString("mediaId").trim()
                val mediaType = item.optString("mediaType").trim()
                val title = item.optString("title").trim()
                // optString returns an empty string for missing keys, so an entry lacking any of
                // the four required fields is skipped rather than failing the whole response.
                if (
                    videoId.isBlank() ||
                    mediaId.isBlank() ||
                    mediaType.isBlank() ||
                    title.isBlank()
                ) {
                    return@mapNotNull null
                }
                // Any kind other than coming_soon, including a missing kind, becomes RECOMMENDED.
                // season and episode stay null unless present and non-null, and releaseDate drops
                // blank values and the literal text null.
                PreviewVideo(
                    mediaId = mediaId,
                    mediaType = mediaType,
                    title = title,
                    youtubeVideoId = videoId,
                    kind = if (item.optString("kind") == "coming_soon") PreviewKind.COMING_SOON else PreviewKind.RECOMMENDED,
                    trailerType = item.optString("trailerType", "Official trailer"),
                    season = item.takeIf { json -> json.has("season") && !json.isNull("season") }?.optInt("season"),
                    episode = item.takeIf { json -> json.has("episode") && !json.isNull("episode") }?.optInt("episode"),
                    releaseDate = item.optString("releaseDate").takeIf { it.isNotBlank() && it != "null" },
                    channel = item.optString("channel").takeIf { it.isNotBlank() }
                )
            }
            PreviewLoadResult(videos, error = null)
        } catch (error: Exception) {
            // Network, parse and cast failures all end here as an empty result carrying the
            // exception message or a fixed text.
            PreviewLoadResult(emptyList(), error.message ?: "Preview service unavailable")
        }
    }

    private fun loadRecommendedFallback(item: StremioMetaItem): PreviewVideo? {
        // An id taken from the item's own trailerUrl avoids any network call.
        val sourceVideoId = youtubeVideoId(item.trailerUrl)
        if (sourceVideoId != null) {
            return PreviewVideo(
                mediaId = item.id,
                mediaType = item.type,
                title = item.name,
                youtubeVideoId = sourceVideoId,
                kind = PreviewKind.RECOMMENDED,
                trailerType = "Official trailer",
                season = null,
                episode = null,
                releaseDate = null,
                channel = null
            )
        }

        // A metadata failure, or no candidate that youtubeVideoId accepts, yields null. load
        // filters nulls out and loadSingle turns them into an empty list. The first accepted
        // candidate wins.
        val meta = fetchCinemetaMeta(item) ?: return null
        val candidate = extractTrailerCandidates(meta).firstNotNullOfOrNull { url ->
            youtubeVideoId(url)
        } ?: return null

        return PreviewVideo(
            mediaId = item.id,
            mediaType = item.type,
            title = item.name,
            youtubeVideoId = candidate,
            kind = PreviewKind.RECOMMENDED,
            trailerType = "Official trailer",
            season = null,
            episode = null,
            releaseDate = null,
            channel = null
        )
    }

    private fun fetchCinemetaMeta(item: StremioMetaItem): JSONObject? {
        return try {
            // URLEncoder uses form encoding, which turns spaces into plus signs; replacing them
            // with %20 keeps spaces valid inside a URL path.
            val encodedType = URLEncoder.encode(item.type, "UTF-8").replace("+", "%20")
            val encodedId = URLEncoder.encode(item.id, "UTF-8").replace("+", "%20")
            val connection = (URL("https://v3-cinemeta.strem.io/meta/$encodedType/$encodedId.json").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 12_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Cinemize/1")
            }
            try {
                // A non-2xx code, a thrown error, a body that is not a JSON object, or a missing
                // meta object all give null.
                if (connection.responseCode !in 200..299) return null
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                JSONObject(body).optJSONObject("meta")
            } finally {
                connection.disconnect()
            }
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Candidates are gathered in priority order: top-level trailer, then trailerUrl, then url and
     * source of each trailers entry. distinct keeps first positions, so earlier sources are tried
     * first.
     */
    private fun extractTrailerCandidates(meta: JSONObject): List<String> {
        val candidates = mutableListOf<String>()
        meta.optString("trailer").takeIf { it.isNotBlank() }?.let(candidates::add)
        meta.optString("trailerUrl").takeIf { it.isNotBlank() }?.let(candidates::add)
        val trailers = meta.optJSONArray("trailers")
        if (trailers != null) {
            for (index in 0 until trailers.length()) {
                val item = trailers.optJSONObject(index) ?: continue
                item.optString("url").takeIf { it.isNotBlank() }?.let(candidates::add)
                item.optString("source").takeIf { it.isNotBlank() }?.let(candidates::add)
            }
        }
        return candidates.distinct()
    }
}
