/*
 * Builds a deduplicated viewing-history list from saved titles, sorted newest first. Entries are
 * cleaned, and those with neither playback position nor duration are dropped. Series entries with
 * a recognizable episode code are merged per episode, and the rest are merged per title. Episode
 * codes come from explicit season and episode numbers, or are parsed from the video id or title,
 * and are normalized to an SxxEyy form used for both grouping and labels.
 */
package com.oblafen.streamforge.library

import org.json.JSONObject

internal object ViewingHistory {
    fun cards(items: List<SavedTitle>): List<SavedTitle> {
        val watched = items.map(::sanitize)
            .filter { it.playbackPositionMs > 0L || it.durationMs > 0L }
        val episodes = watched.filter(::hasEpisodeIdentity)
            .groupBy(::episodeKey)
            .values
            .map(::collapseGroup)
        // A title-level card is dropped when the same type and id already has an episode card, so
        // a series never shows both.
        val episodeKeys = episodes.map(::titleKey).toSet()
        val titles = watched.filter { !hasEpisodeIdentity(it) }
            .groupBy(::titleKey)
            .values
            .map(::collapseGroup)
            .filterNot { titleKey(it) in episodeKeys }
        // Recency is watchedAt, falling back to savedAt when the entry was never watched.
        return (episodes + titles).sortedByDescending(::recency)
    }

    fun episodeLabel(item: SavedTitle): String? {
        if (item.type != "series") return null
        val title = cleanText(item.videoTitle)
        val code = parsedEpisodeCode(item)
        return when {
            title == null -> code
            // A title that already begins with the code, such as "S01E02 Pilot", is returned alone
            // so the code is not shown twice.
            code == null || title.startsWith(code, ignoreCase = true) -> title
            else -> "$code • $title"
        }
    }

    /**
     * A blank or placeholder name falls back to the id, so name is never null after sanitizing.
     */
    fun sanitize(item: SavedTitle): SavedTitle = item.copy(
        name = cleanText(item.name) ?: item.id,
        poster = cleanText(item.poster),
        background = cleanText(item.background),
        year = cleanText(item.year),
        description = cleanText(item.description),
        videoId = cleanText(item.videoId),
        videoTitle = cleanText(item.videoTitle),
    )

    fun cleanText(value: String?): String? = value
        ?.trim()
        ?.takeUnless { text ->
            text.isEmpty() ||
                text.equals("null", ignoreCase = true) ||
                text.equals("undefined", ignoreCase = true) ||
                text.equals("nil", ignoreCase = true)
        }

    /**
     * Absent and JSON-null keys are checked first, so they yield null without going through
     * optString.
     */
    fun jsonText(row: JSONObject, key: String): String? =
        if (!row.has(key) || row.isNull(key)) null else cleanText(row.optString(key))

    private fun titleKey(item: SavedTitle): String = "${item.type}:${item.id}"

    private fun recency(item: SavedTitle): Long = item.watchedAt ?: item.savedAt

    private fun hasEpisodeIdentity(item: SavedTitle): Boolean =
        item.type == "series" && parsedEpisodeCode(item) != null

    private fun episodeKey(item: SavedTitle): String =
        "${item.type}:${item.id}:${parsedEpisodeCode(item) ?: item.videoId.orEmpty()}"

    // Keeps the most recent entry, filling its missing fields from the rest of the group.
    private fun collapseGroup(group: List<SavedTitle>): SavedTitle {
        // groupBy never yields an empty group, so maxBy cannot throw here.
        val latest = group.maxBy(::recency)
        return latest.copy(
            poster = latest.poster ?: group.firstNotNullOfOrNull(SavedTitle::poster),
            background = latest.background ?: group.firstNotNullOfOrNull(SavedTitle::background),
            year = latest.year ?: group.firstNotNullOfOrNull(SavedTitle::year),
            description = latest.description ?: group.firstNotNullOfOrNull(SavedTitle::description),
            savedAt = group.maxOf(SavedTitle::savedAt),
            watchedAt = group.mapNotNull(SavedTitle::watchedAt).maxOrNull(),
            playbackPositionMs = group.maxOf(SavedTitle::playbackPositionMs),
            durationMs = group.maxOf(SavedTitle::durationMs),
            videoId = latest.videoId ?: group.firstNotNullOfOrNull(SavedTitle::videoId),
            videoTitle = latest.videoTitle ?: group.firstNotNullOfOrNull(SavedTitle::videoTitle),
            season = latest.season ?: group.firstNotNullOfOrNull(SavedTitle::season),
            episode = latest.episode ?: group.firstNotNullOfOrNull(SavedTitle::episode),
        )
    }

    private fun parsedEpisodeCode(item: SavedTitle): String? {
        val season = item.season ?: 0
        val episode = item.episode ?: 0
        // Explicit numbers win only when both are positive; otherwise the code is parsed from
        // videoId, then from videoTitle.
        if (season > 0 && episode > 0) return formatEpisodeCode(season, episode)
        return episodeCodeFrom(item.videoId) ?: episodeCodeFrom(item.videoTitle)
    }

    private fun episodeCodeFrom(value: String?): String? {
        val text = cleanText(value) ?: return null
        val match = EPISODE_CODE.find(text)
        if (match != null) {
            // The regex limits the groups to 1–2 and 1–3 digits, so toInt cannot overflow.
            val season = match.groupValues[1].toInt()
            val episode = match.groupValues[2].toInt()
            if (season > 0 && episode > 0) return formatEpisodeCode(season, episode)
        }
        // Ids like "tt123:1:2" carry season and episode as the last two segments.
        val parts = text.split(':', '/', '-')
        // At least three segments are required, so a bare "1:2" is not read as an episode.
        if (parts.size >= 3) {
            val season = parts[parts.size - 2].toIntOrNull()
            val episode = parts.last().toIntOrNull()
            if (season != null && episode != null && season > 0 && episode > 0) {
                return formatEpisodeCode(season, episode)
            }
        }
        return null
    }

    private fun formatEpisodeCode(season: Int, episode: Int): String =
        "S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}"

    /**
     * Case-insensitive, with optional separators between the parts, so "s1.e5" matches and formats
     * as "S01E05".
     */
    private val EPISODE_CODE = Regex("""(?i)S\s*(\d{1,2})\s*[-._ ]*E\s*(\d{1,3})""")
}
