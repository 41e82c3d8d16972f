package com.oblafen.streamforge.stremio

import java.util.Locale

/**
 * Relevance ordering for global title search, best match first:
 *
 * 0. Exact           normalized name == normalized query (also space-collapsed)
 * 1. Exact-articles  equal once a leading article is dropped from both sides
 * 2. Prefix          name starts with the query, on word boundaries
 * 3. Prefix-articles the same, with leading articles dropped
 * 4. Words           the query words appear as a contiguous run in the name
 * 5. Words-articles  the same, with leading articles dropped
 * 6. Other
 *
 * Tie-break is the original order, so the sort is stable.
 */
object SearchRanking {

    fun rank(query: String, items: List<StremioMetaItem>): List<StremioMetaItem> {
        val q = normalize(query)
        // A blank query or a list of fewer than two items has nothing to reorder, so the same list
        // comes back.
        if (q.isBlank() || items.size <= 1) return items
        // Pairing each item with its index makes input order the tie-break, so items of equal rank
        // keep their relative order.
        return items
            .withIndex()
            .sortedWith(compareBy({ matchRank(q, it.value.name) }, { it.index }))
            .map { it.value }
    }

    /** Lower is better, 0 (exact) to 6 (no match). [normalizedQuery] must already be normalized. */
    internal fun matchRank(normalizedQuery: String, name: String): Int {
        val n = normalize(name)
        // A name with no letters or digits, such as only punctuation, can never match and always
        // ranks last.
        if (n.isBlank()) return 6
        // Compare space-collapsed forms too so "Spider Man" ranks the same
        // title as "Spider-Man".
        val qCollapsed = collapse(normalizedQuery)
        val nCollapsed = collapse(n)
        if (n == normalizedQuery || (qCollapsed.isNotBlank() && nCollapsed == qCollapsed)) return 0

        // A leading article is filler: "The Matrix" and "Matrix" rank just
        // below an exact match.
        val qStripped = stripArticles(normalizedQuery)
        val nStripped = stripArticles(n)
        if (nStripped == qStripped || (collapse(qStripped).isNotBlank() && collapse(nStripped) == collapse(qStripped))) return 1

        if (startsWithWords(n, normalizedQuery)) return 2
        if (startsWithWords(nStripped, qStripped)) return 3
        if (containsWords(n, normalizedQuery)) return 4
        if (containsWords(nStripped, qStripped)) return 5
        return 6
    }

    private val ARTICLES = setOf("the", "a", "an")

    private fun collapse(value: String): String = value.replace(" ", "")

    private fun stripArticles(value: String): String {
        val words = value.split(" ").filter { it.isNotBlank() }
        if (words.isEmpty()) return value
        val stripped = (if (words.first() in ARTICLES) words.drop(1) else words).joinToString(" ")
        // A lone article such as "The" is kept rather than being stripped down to an empty string.
        return stripped.ifBlank { value }
    }

    /**
     * Example: "Spider-Man: Far From Home!" becomes "spider man far from home". Each run of
     * characters outside a-z and 0-9, accented letters included, becomes one space.
     */
    internal fun normalize(value: String): String =
        value.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")

    private fun startsWithWords(name: String, query: String): Boolean {
        if (query.isBlank()) return false
        // The trailing space keeps matches on word boundaries: "star" is a prefix of "star wars"
        // but not of "stardust".
        return name == query || name.startsWith("$query ")
    }

    private fun containsWords(name: String, query: String): Boolean {
        val nameWords = name.split(" ").filter { it.isNotBlank() }
        val queryWords = query.split(" ").filter { it.isNotBlank() }
        if (queryWords.isEmpty() || nameWords.size < queryWords.size) return false
        return nameWords.windowed(queryWords.size).any { it == queryWords }
    }
}
