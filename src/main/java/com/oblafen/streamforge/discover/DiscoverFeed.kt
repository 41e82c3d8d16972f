/*
 * Builds a shuffled discovery feed from catalog items of one media type and keeps the opening of
 * each feed varied between sessions by storing recently shown items and title families in
 * SharedPreferences. browseSource narrows the catalog state to the selected type, and
 * nextSessionItems decides whether to start a new mix or append new items. Both paths go through
 * discoverBatchMix, which keeps recent, evergreen and top-ranked titles out of the opening and
 * interleaves release eras. displayedItems applies genre and decade filters to the result, and
 * shouldPrefetch asks for more catalog pages. rememberRecent writes the opening of a mix back so
 * the next session's first batch avoids it.
 */
package com.oblafen.streamforge.discover

import android.content.Context
import android.content.SharedPreferences
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioMetaItem
import java.time.LocalDate
import java.util.LinkedHashSet
import kotlin.random.Random

object DiscoverFeed {
    const val ALL_GENRES = "All genres"
    const val ALL_DECADES = "All decades"
    /**
     * Size of the opening batch, and also how many leading items rememberRecent records.
     */
    const val OPENING_COUNT = 60
    const val PREFETCH_TARGET = 480
    private const val RECENT_PREFS = "discover_recent_v3"
    private const val RECENT_KEYS = "recent_keys"
    private const val RECENT_FAMILIES = "recent_families"
    /**
     * Cap on stored item keys; families use a separate cap of 80 inside rememberRecent.
     */
    private const val RECENT_LIMIT = 220

    fun mediaKey(item: StremioMetaItem): String = "${item.type}:${item.id}"

    fun allCatalogKey(type: String): String = "__all__:$type"

    fun recentPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE)

    /**
     * toSet copies the stored set, so callers never hold the instance that SharedPreferences
     * returned.
     */
    fun loadRecentlyShown(prefs: SharedPreferences): Set<String> =
        prefs.getStringSet(RECENT_KEYS, emptySet())?.toSet() ?: emptySet()

    fun loadRecentlyShownFamilies(prefs: SharedPreferences): Set<String> =
        prefs.getStringSet(RECENT_FAMILIES, emptySet())?.toSet() ?: emptySet()

    fun rememberRecent(prefs: SharedPreferences, mixed: List<StremioMetaItem>) {
        val opening = mixed.take(OPENING_COUNT)
        if (opening.isEmpty()) return
        val newKeys = opening.map { mediaKey(it) }
        val newFamilies = opening.map { titleFamily(it.name) }.filter { it.isNotBlank() }
        val priorKeys = prefs.getStringSet(RECENT_KEYS, emptySet())?.toSet().orEmpty()
        val priorFamilies = prefs.getStringSet(RECENT_FAMILIES, emptySet())?.toSet().orEmpty()
        // Newest keys go in first and older ones fill the remaining room up to the cap. For
        // example, 60 new and 200 prior keys with 10 overlapping keep all 60 plus 160 prior. The
        // prior set comes back as an unordered set, so the older entries that survive are not
        // chosen by age.
        val keys = LinkedHashSet<String>(RECENT_LIMIT)
        keys.addAll(newKeys)
        priorKeys.forEach { if (keys.size < RECENT_LIMIT) keys.add(it) }
        val families = LinkedHashSet<String>(80)
        families.addAll(newFamilies)
        priorFamilies.forEach { if (families.size < 80) families.add(it) }
        prefs.edit()
            .putStringSet(RECENT_KEYS, HashSet(keys))
            .putStringSet(RECENT_FAMILIES, HashSet(families))
            .apply()
    }

    /**
     * Returns nothing unless the combined catalog type or the active catalog's type matches the
     * selection, then keeps only items of that type; the first occurrence of each key wins.
     */
    fun browseSource(state: StremioBrowserState, selectedType: String): List<StremioMetaItem> {
        val catalog = state.activeCatalog
        if (!(state.combinedCatalogType == selectedType || catalog?.type == selectedType)) return emptyList()
        if (state.catalogItems.isEmpty()) return emptyList()
        return state.catalogItems
            .asSequence()
            .filter { it.type == selectedType }
            .distinctBy { mediaKey(it) }
            .toList()
    }

    fun genres(browseSource: List<StremioMetaItem>): List<String> =
        browseSource.flatMap { it.genres }.filter { it.isNotBlank() }.distinct().sorted()

    /**
     * Reads up to four leading characters, so "1994-05-01" gives "1990s", while "abc" or years
     * outside 1900..2100 give null.
     */
    fun decadeOf(year: String?): String? {
        val parsed = year?.trim()?.take(4)?.toIntOrNull() ?: return null
        if (parsed !in 1900..2100) return null
        val startYear = (parsed / 10) * 10
        return "${startYear}s"
    }

    fun decades(browseSource: List<StremioMetaItem>): List<String> =
        browseSource.mapNotNull { decadeOf(it.year) }.distinct().sortedDescending()

    fun displayedItems(
        sessionItems: List<StremioMetaItem>,
        searchResults: List<StremioMetaItem>,
        selectedGenre: String,
        selectedDecade: String,
        selectedType: String,
        isSearching: Boolean,
    ): List<StremioMetaItem> {
        // While searching, items of other types are kept; genre and decade filters apply in both
        // modes.
        val searchFiltered = !isSearching
        return (if (isSearching) searchResults else sessionItems).filter { item ->
            if (searchFiltered && item.type != selectedType) return@filter false
            if (selectedGenre != ALL_GENRES && selectedGenre !in item.genres) return@filter false
            if (selectedDecade != ALL_DECADES && decadeOf(item.year) != selectedDecade) return@filter false
            true
        }
    }

    /** @return new session list, or null if unchanged. */
    fun nextSessionItems(
        browseSource: List<StremioMetaItem>,
        sessionItems: List<StremioMetaItem>,
        sessionSeed: Int,
        recentlyShown: Set<String>,
        recentlyShownFamilies: Set<String>,
        catalogHasMore: Boolean,
        isLoading: Boolean,
        isSearching: Boolean,
    ): List<StremioMetaItem>? {
        // A null result tells the caller to keep its current list.
        if (isSearching) return null
        if (browseSource.isEmpty()) return null
        if (sessionItems.isEmpty()) {
            // With fewer than 12 items still loading, the first mix waits so it does not shuffle a
            // tiny pool.
            if (browseSource.size < 12 && isLoading) return null
            return discoverBatchMix(browseSource, sessionSeed, batchOrdinal = 0, recentlyShown, recentlyShownFamilies)
        }
        val sourceKeys = browseSource.map { mediaKey(it) }.toSet()
        val sessionKeys = sessionItems.map { mediaKey(it) }.toSet()
        // If the source no longer contains a session item, the feed is rebuilt from scratch, but
        // only once loading has finished.
        if (sessionKeys.any { it !in sourceKeys } && browseSource.isNotEmpty() && !isLoading) {
            return discoverBatchMix(browseSource, sessionSeed, batchOrdinal = 0, recentlyShown, recentlyShownFamilies)
        }
        val newItems = browseSource.filter { mediaKey(it) !in sessionKeys }
        if (newItems.isNotEmpty()) {
            // The ordinal grows every 50 session items, so 120 items give batch 3; any non-zero
            // ordinal only era-mixes, which leaves the existing order untouched and appends the
            // new items.
            val nextBatch = sessionItems.size / 50 + 1
            val appended = discoverBatchMix(newItems, sessionSeed, nextBatch, recentlyShown, recentlyShownFamilies)
            return sessionItems + appended
        }
        return null
    }

    fun shouldPrefetch(
        isSearching: Boolean,
        isLoading: Boolean,
        catalogHasMore: Boolean,
        browseSourceSize: Int,
        selectedGenre: String,
        selectedDecade: String,
        displayedCount: Int,
    ): Boolean {
        if (isSearching || isLoading || !catalogHasMore) return false
        val filtered = selectedGenre != ALL_GENRES || selectedDecade != ALL_DECADES
        // For example, 300 source items trigger a prefetch, and so do 600 items when a genre
        // filter leaves only 30 displayed.
        return browseSourceSize < PREFETCH_TARGET || (filtered && displayedCount < 45)
    }

    fun titleFamily(name: String): String {
        val stop = setOf(
            "the", "a", "an", "of", "and", "part", "vol", "volume", "movie", "film",
            "episode", "chapter", "new", "return", "returns", "rise", "dawn", "legacy",
            "story", "tales", "chronicles",
        )
        // Stop words and words of two characters or fewer are dropped; if nothing remains, the
        // whole normalized title is the family, which may be blank.
        val words = normalizeTitle(name).split(" ").filter { it.length > 2 && it !in stop }
        if (words.isEmpty()) return normalizeTitle(name)
        val knownRoots = listOf(
            "spider", "batman", "superman", "avenger", "jurassic", "terminator", "matrix",
            "godfather", "potter", "pirate", "mission", "furious", "john", "wick", "conjuring",
            "alien", "predator", "rocky", "creed", "scream", "halloween", "star", "wars",
            "trek", "fast", "indiana", "bond", "bourne", "mad", "max", "planet", "apes",
            "transformers", "xmen", "deadpool", "wolverine", "iron", "captain", "thor",
            "guardians", "dune", "twilight", "hunger", "narnia", "oppenheimer", "interstellar",
            "inception", "tenet", "shawshank", "mandalorian",
        )
        // A word matches a root by prefix in either direction. "The Amazing Spider-Man 2" yields
        // the family "spider", "Dune: Part Two" yields "dune", and "Blade Runner 2049" yields
        // "blade runner".
        val rootMatch = words.firstOrNull { w ->
            knownRoots.any { root -> w.startsWith(root) || root.startsWith(w) }
        }
        if (rootMatch != null) return knownRoots.first { root -> rootMatch.startsWith(root) || root.startsWith(rootMatch) }
        return words.take(2).joinToString(" ")
    }

    /**
     * Matched as substrings of the normalized title, so multi-word phrases must use single spaces
     * and no punctuation.
     */
    private val foreverTopPhrases = listOf(
        "spider man", "spiderman", "amazing spider", "batman", "dark knight",
        "superman", "oppenheimer", "interstellar", "inception", "tenet",
        "shawshank", "godfather", "pulp fiction", "fight club", "forrest gump",
        "the matrix", "jurassic", "star wars", "avengers", "iron man",
        "captain america", "guardians of the galaxy", "joker", "gladiator",
        "titanic", "avatar", "parasite", "whiplash", "the prestige", "memento",
        "django", "terminator", "indiana jones", "harry potter", "lord of the rings",
        "hobbit", "pirates of the caribbean", "fast and furious", "mission impossible",
        "john wick", "dune", "mandalorian",
    )

    fun isForeverTopTitle(name: String): Boolean {
        val key = normalizeTitle(name)
        return foreverTopPhrases.any { key.contains(it) }
    }

    fun discoverBatchMix(
        items: List<StremioMetaItem>,
        seed: Int,
        batchOrdinal: Int,
        recentlyShown: Set<String> = emptySet(),
        recentlyShownFamilies: Set<String> = emptySet(),
    ): List<StremioMetaItem> {
        val distinct = items.distinctBy { mediaKey(it) }
        if (distinct.size <= 1) return distinct
        // The current year anchors the era buckets, so the same seed can mix differently once the
        // year changes.
        val currentYear = LocalDate.now().year
        // Mixing the ordinal into the seed gives each batch its own shuffle, which repeats for the
        // same seed, ordinal, items and year.
        val rng = Random(seed xor (73244475 * batchOrdinal) xor 0x9E3779B9.toInt())
        val catalogRank = distinct.mapIndexed { index, item -> mediaKey(item) to index }.toMap()
        // Titles whose catalog index is below hotCount count as hot. With 400 items it is 220.
        // With 100 items, 120 is capped to 40 and then raised to 50.
        val hotCount = maxOf((distinct.size * 0.55).toInt(), 120)
            .coerceAtMost(distinct.size - 60)
            .coerceAtLeast(distinct.size / 2)

        // Later batches ignore recency and hotness and only interleave eras.
        if (batchOrdinal != 0) return eraMix(rng, currentYear, distinct)

        // fresh and staleOrHot split the items with the same predicate, so together they contain
        // every item exactly once.
        val fresh = distinct.filter { item ->
            !blockedFromOpening(recentlyShown, recentlyShownFamilies, catalogRank, hotCount, item)
        }
        val staleOrHot = distinct.filter { item ->
            blockedFromOpening(recentlyShown, recentlyShownFamilies, catalogRank, hotCount, item)
        }
        val openingCount = minOf(OPENING_COUNT, distinct.size)
        val openingPool = when {
            // The fresh pool is used when it holds at least half the opening size, and never fewer
            // than 12. Otherwise the fallback takes non-evergreen, not-recent items from the
            // deepest catalog positions first.
            fresh.size >= (openingCount / 2).coerceAtLeast(12) -> fresh
            else -> distinct
                .filter { !isForeverTopTitle(it.name) && mediaKey(it) !in recentlyShown }
                .sortedByDescending { catalogRank[mediaKey(it)] ?: 0 }
                .take(maxOf((distinct.size * 0.45).toInt(), openingCount))
                .ifEmpty {
                    // If the fallback is empty, catalog order is used with the hot head removed,
                    // but never more than half the list.
                    distinct.sortedBy { catalogRank[mediaKey(it)] ?: 0 }
                        .drop(hotCount.coerceAtMost(distinct.size / 2))
                }
        }
        // The result is a reordering of all distinct items: the opening comes first and every
        // other item follows once.
        val openingMixed = eraMix(rng, currentYear, openingPool).take(OPENING_COUNT)
        val openingIds = openingMixed.map { mediaKey(it) }.toSet()
        val remaining = fresh.filter { mediaKey(it) !in openingIds } +
            staleOrHot.filter { mediaKey(it) !in openingIds }
        val remainingMixed = eraMix(rng, currentYear, remaining.distinctBy { mediaKey(it) })
        return openingMixed + remainingMixed
    }

    /**
     * Unlike decadeOf, this does not trim and does not check the year's range.
     */
    private fun releaseYearOf(item: StremioMetaItem): Int? =
        item.year?.take(4)?.toIntOrNull()

    /** Keeps recently shown, evergreen, top-ranked and recently seen franchise titles out of the opening batch. */
    private fun blockedFromOpening(
        recentlyShown: Set<String>,
        recentlyShownFamilies: Set<String>,
        catalogRank: Map<String, Int>,
        hotCount: Int,
        item: StremioMetaItem,
    ): Boolean {
        // The checks run cheapest-first; a blank family can never match a remembered family.
        if (mediaKey(item) in recentlyShown) return true
        if (isForeverTopTitle(item.name)) return true
        if (isHotCatalogTitle(catalogRank, hotCount, item)) return true
        val family = titleFamily(item.name)
        if (family.isBlank()) return false
        return family in recentlyShownFamilies
    }

    private fun isHotCatalogTitle(
        catalogRank: Map<String, Int>,
        hotCount: Int,
        item: StremioMetaItem,
    ): Boolean {
        // An item missing from the rank map gets rank 0 and therefore counts as hot.
        val rank = catalogRank[mediaKey(item)] ?: 0
        return rank < hotCount
    }

    /** Shuffles items within release-era buckets and interleaves the buckets round-robin. */
    private fun eraMix(random: Random, currentYear: Int, items: List<StremioMetaItem>): List<StremioMetaItem> {
        if (items.size <= 1) return items
        val buckets = listOf(
            items.filter { releaseYearOf(it)?.let { y -> y >= currentYear } == true },
            items.filter { releaseYearOf(it) == currentYear - 1 },
            items.filter { releaseYearOf(it)?.let { y -> y <= currentYear - 2 && y >= currentYear - 7 } == true },
            items.filter { releaseYearOf(it)?.let { y -> y in 2005..(currentYear - 8) } == true },
            items.filter { releaseYearOf(it)?.let { y -> y in 1980..2004 } == true },
            items.filter { releaseYearOf(it)?.let { y -> y < 1980 } == true },
            items.filter { releaseYearOf(it) == null },
        ).map { it.shuffled(random).toMutableList() }

        val activeIndices = buckets.indices.filter { buckets[it].isNotEmpty() }
        if (activeIndices.isEmpty()) return items.shuffled(random)

        val mixed = ArrayList<StremioMetaItem>(items.size)
        // Starting at a random bucket, each turn moves to the next non-empty bucket. With bucket
        // sizes 3 and 1 the output alternates until the small bucket empties, then drains the
        // other.
        var turn = random.nextInt(activeIndices.size)
        while (mixed.size < items.size) {
            val active = activeIndices.filter { buckets[it].isNotEmpty() }
            if (active.isEmpty()) break
            val pick = active[turn % active.size]
            turn++
            mixed.add(buckets[pick].removeAt(0))
        }
        return mixed
    }

    /**
     * Lowercases the name and turns runs of other characters into single spaces, so "Spider-Man:
     * No Way Home" becomes "spider man no way home".
     */
    private fun normalizeTitle(value: String): String =
        value.lowercase().replace("[^a-z0-9]+".toRegex(), " ").trim()

}
