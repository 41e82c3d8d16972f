/*
 * Classifies a stream's debrid cache state from its addon name, title and description text plus
 * flags. Download markers are checked before cached markers, so a stream tagged both ways counts
 * as DOWNLOAD_REQUIRED.
 */
package com.oblafen.streamforge.stremio

object DebridCache {
    private val cachedMark = Regex("""\[rd\+]|rd\+|\[rd]|⚡|\bcached\b|\binstant\b""", RegexOption.IGNORE_CASE)
    private val downloadMark = Regex("""\[rd[ _-]?download]|download to debrid""", RegexOption.IGNORE_CASE)

    fun detect(
        addonName: String,
        title: String,
        description: String?,
        behaviorHintsCached: Boolean,
        isMagnet: Boolean,
        isDirect: Boolean
    ): DebridCacheStatus {
        // A null description is dropped before the fields are joined with spaces.
        val haystack = listOfNotNull(addonName, title, description).joinToString(" ")
        if (downloadMark.containsMatchIn(haystack)) return DebridCacheStatus.DOWNLOAD_REQUIRED

        if (behaviorHintsCached || cachedMark.containsMatchIn(haystack)) return DebridCacheStatus.CACHED

        // Without a cache marker, direct (non-magnet) links from an addon that identifies itself
        // as Real-Debrid are treated as cached.
        return when {
            !isMagnet && isDirect && addonLooksLikeDebrid(addonName) -> DebridCacheStatus.CACHED
            else -> DebridCacheStatus.UNKNOWN
        }
    }

    /**
     * Matches after lowercasing: full-name substrings, "rd+", or "rd" standing alone between
     * non-alphanumeric characters, so "RD Torrentio" matches but "Nerdflix" does not.
     */
    fun addonLooksLikeDebrid(addonName: String): Boolean {
        val lower = addonName.lowercase()
        return lower.contains("real-debrid") || lower.contains("realdebrid") || lower.contains("rd+") || Regex("""(^|[^a-z0-9])rd([^a-z0-9]|$)""").containsMatchIn(lower)
    }
}
