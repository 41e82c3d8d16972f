package com.oblafen.streamforge.library

import com.oblafen.streamforge.stremio.StremioVideo
import java.time.LocalDate

/**
 * Decides whether an episode has been released:
 *  - episode has an explicit `released` date  -> released iff date <= asOf
 *  - no date AND no aired, dated sibling      -> assume released
 *  - no date otherwise                        -> released iff it is not past the last aired, dated episode
 */
object EpisodeRelease {

    /** Released, non-special, episodes of a meta's video list. */
    fun released(videos: List<StremioVideo>, asOf: LocalDate = LocalDate.now()): List<StremioVideo> =
        videos.filter { (it.season ?: 0) > 0 && isReleased(it, videos, asOf) }

    /**
     * Only dated, already-aired siblings with season and episode above 0 set the cutoff. Others
     * are ignored.
     */
    fun isReleased(video: StremioVideo, siblings: List<StremioVideo> = emptyList(), asOf: LocalDate = LocalDate.now()): Boolean {
        // An explicit date wins, and a release on asOf itself counts as released.
        parseDate(video.released)?.let { return !it.isAfter(asOf) }
        // No explicit date: only blocked if ordering says it's beyond the aired run.
        val lastDatedAired = siblings
            .mapNotNull { v -> parseDate(v.released)?.takeIf { !it.isAfter(asOf) }
                ?.let { v.season?.takeIf { it > 0 }?.let { s -> v.episode?.takeIf { e -> e > 0 }?.let { e -> s to e } } } }
            .maxWithOrNull(compareBy({ it.first }, { it.second }))
            ?: return true
        // An undated episode with missing or non-positive numbering can't be placed within the
        // aired run, so it counts as unreleased.
        val vs = video.season ?: return false
        val ve = video.episode ?: return false
        if (vs <= 0 || ve <= 0) return false
        // With last aired dated S2E5, S1E9 and S2E5 are released, but S2E6 and S3E1 are not.
        return vs < lastDatedAired.first || (vs == lastDatedAired.first && ve <= lastDatedAired.second)
    }

    /** Parses the `YYYY-MM-DD` prefix of an ISO datetime. */
    fun parseDate(raw: String?): LocalDate? {
        // Only the first 10 chars are kept, so a full ISO datetime parses by its date part.
        // Shorter or invalid input yields null.
        val s = raw?.trim()?.take(10).orEmpty()
        if (s.length < 10) return null
        return try { LocalDate.parse(s) } catch (_: Throwable) { null }
    }
}
