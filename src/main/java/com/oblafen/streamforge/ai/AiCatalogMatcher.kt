/*
 * Pairs AI-suggested picks with Stremio catalog items. It first checks items already loaded in the
 * browser state. If none fits, it queries addon catalog search endpoints over HTTP. match takes at
 * most 60 picks and resolves them in concurrent batches of eight, then drops unmatched picks and
 * duplicate items. Scoring normalizes titles and compares them by equality, containment or token
 * overlap. It rejects year-incompatible items and adds 0.08 for an exact year match. Loaded items
 * need a score of 0.86; addon results need 0.80.
 */
package com.oblafen.streamforge.ai

import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioMetaItem
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AiCatalogMatcher {

    suspend fun match(
        state: StremioBrowserState,
        picks: List<AiPick>,
        selectedType: String
    ): List<Pair<AiPick, StremioMetaItem>> = withContext(Dispatchers.IO) {
        // Used when a pick's own type is neither movie nor series; any selectedType other than
        // these two searches both types.
        val fallbackTypes = when (selectedType) {
            "movie" -> listOf("movie")
            "series" -> listOf("series")
            else -> listOf("movie", "series")
        }
        // Deduplicates on the type:id key, keeping the first occurrence, so an item shown both on
        // home and in search results is scored once.
        val loaded = (
            state.homeMovies + state.homeSeries + state.catalogItems + state.searchResults
            )
            .distinctBy { "${it.type}:${it.id}" }

        // The final distinctBy keeps the earliest pick when several picks resolve to the same
        // item.
        coroutineScope {
            // Each batch is resolved concurrently and awaited before the next one starts.
            picks.take(60)
                .chunked(8)
                .flatMap { batch ->
                    batch.map { pick ->
                        async {
                            // A pick's own type is honoured only if it is exactly movie or series.
                            val requestedType = pick.type.takeIf {
                                it == "movie" || it == "series"
                            }
                            val types = requestedType?.let { listOf(it) } ?: fallbackTypes
                            val local = loaded
                                .filter { it.type in types }
                                .bestMatch(pick)
                            // Addon search runs only when no loaded item reaches 0.86; types are
                            // tried in order and the first hit stops the search.
                            val found = local ?: types.firstNotNullOfOrNull { type ->
                                state.searchAddons(pick, type)
                            }
                            // Null marks an unmatched pick, which filterNotNull removes.
                            found?.let { pick to it }
                        }
                    }
                        .awaitAll()
                        .filterNotNull()
                }
                .distinctBy { (_, item) -> "${item.type}:${item.id}" }
                .take(60)
        }
    }

    /**
     * Returns the highest-scoring item at or above 0.86, or null; on a tie maxByOrNull keeps the
     * earlier item.
     */
    private fun List<StremioMetaItem>.bestMatch(pick: AiPick): StremioMetaItem? {
        val target = pick.title.normalize()
        return map { item -> item to matchScore(target, item, pick.year) }
            .filter { it.second >= 0.86 }
            .maxByOrNull { it.second }
            ?.first
    }

    /**
     * Flattens every addon's catalogs of the requested type and queries at most eight of them, one
     * after another, in addon order. It returns the best result of the first catalog that yields
     * one scoring at least 0.80.
     */
    private fun StremioBrowserState.searchAddons(
        pick: AiPick,
        requestedType: String
    ): StremioMetaItem? {
        val target = pick.title.normalize()
        addons
            .asSequence()
            .flatMap { addon ->
                addon.catalogs
                    .asSequence()
                    .filter { it.type == requestedType }
                    .map { addon to it }
            }
            .take(8)
            .forEach { (addon, catalog) ->
                val url = "${addon.baseUrl}/catalog/" +
                    "${catalog.type.encodePath()}/" +
                    "${catalog.id.encodePath()}/" +
                    "search=${pick.title.encode()}.json"
                // Network or parse failures become null and the loop moves on to the next catalog;
                // the return inside let exits searchAddons directly.
                runCatching { getJson(url) }
                    .getOrNull()
                    ?.optJSONArray("metas")
                    ?.parseMetas(requestedType)
                    ?.map { item -> item to matchScore(target, item, pick.year) }
                    ?.filter { it.second >= 0.80 }
                    ?.maxByOrNull { it.second }
                    ?.first
                    ?.let { return it }
            }
        return null
    }

    private fun matchScore(target: String, item: StremioMetaItem, pickYear: String?): Double {
        val candidate = item.name.normalize()
        val titleScore = titleScore(target, candidate)
        // For example, "the matrix" against "the matrix reloaded" scores 0.92 by containment, or
        // 1.00 with matching years.
        if (titleScore < 0.80) return 0.0
        if (!AskAiConstraints.catalogYearCompatible(pickYear, item.year)) {
            return 0.0
        }
        val pickYearNumber = AskAiConstraints.parseYear(pickYear)
        val itemYearNumber = AskAiConstraints.parseYear(item.year)
        val yearBoost = if (
            pickYearNumber != null &&
            itemYearNumber != null &&
            pickYearNumber == itemYearNumber
        ) {
            0.08
        } else {
            0.0
        }
        return titleScore + yearBoost
    }

    private fun titleScore(target: String, candidate: String): Double {
        if (target == candidate) return 1.0
        if (target.isBlank() || candidate.isBlank()) return 0.0
        // Both strings are known non-blank here, so an empty title cannot match everything through
        // containment.
        if (target.contains(candidate) || candidate.contains(target)) return 0.92

        val targetTokens = target.chunkedTokens()
        val candidateTokens = candidate.chunkedTokens()
        if (targetTokens.isEmpty() || candidateTokens.isEmpty()) return 0.0

        // This is a Dice coefficient. For "star wars" against "star trek", one shared token gives
        // 1 × 2 / (2 + 2) = 0.5, which is rejected.
        val overlap = targetTokens.intersect(candidateTokens).size.toDouble()
        return overlap * 2.0 / (targetTokens.size + candidateTokens.size)
    }

    /**
     * "Fast & Furious!" becomes "fast and furious"; each run of other characters collapses to one
     * space.
     */
    private fun String.normalize(): String = lowercase(Locale.ROOT)
        .replace("&", " and ")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()

    /**
     * "rocky2" becomes "rocky 2", and single-character tokens such as "2" are then dropped,
     * leaving {rocky}.
     */
    private fun String.chunkedTokens(): Set<String> = replace(Regex("([a-z])([0-9])"), "$1 $2")
        .split(Regex("[^a-z0-9]+"))
        .filter { it.length > 1 }
        .toSet()

    /**
     * URLEncoder produces form encoding with + for spaces; %20 is needed inside a URL path.
     */
    private fun String.encode(): String = URLEncoder.encode(this, "UTF-8")
        .replace("+", "%20")

    /**
     * Slashes inside an id stay as path separators, and each segment is encoded separately.
     */
    private fun String.encodePath(): String = split('/').joinToString("/") { segment ->
        segment.encode()
    }

    /**
     * Skips entries that are not objects or lack a name or id; a missing or blank type falls back
     * to requestedType.
     */
    private fun JSONArray.parseMetas(requestedType: String): List<StremioMetaItem> = buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val name = item.optString("name").trim()
            val id = item.optString("id").trim()
            if (name.isBlank() || id.isBlank()) continue
            add(
                StremioMetaItem(
                    id = id,
                    type = item.optString("type", requestedType).ifBlank {
                        requestedType
                    },
                    name = name,
                    poster = item.optString("poster").ifBlank { null },
                    background = item.optString("background").ifBlank { null },
                    logo = item.optString("logo").ifBlank { null },
                    description = item.optString("description").ifBlank { null },
                    year = item.opt("releaseInfo")
                        ?.toString()
                        ?.takeIf { it.isNotBlank() && it != "null" }
                        ?: item.opt("year")
                            ?.toString()
                            ?.takeIf { it.isNotBlank() && it != "null" },
                    genres = item.optJSONArray("genres")
                        ?.let { genres ->
                            buildList {
                                for (genreIndex in 0 until genres.length()) {
                                    add(genres.optString(genreIndex))
                                }
                            }
                        }
                        .orEmpty()
                )
            )
        }
    }

    /**
     * Throws on HTTP error responses, I/O errors or invalid JSON; searchAddons catches these with
     * runCatching. disconnect runs even when reading fails.
     */
    private fun getJson(url: String): JSONObject = (URL(url).openConnection() as HttpURLConnection)
        .run {
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Cinemize/1")
            try {
                inputStream.bufferedReader().use { JSONObject(it.readText()) }
            } finally {
                disconnect()
            }
        }
}
