/*
 * Turns free-text resolution and sort settings into enum values, then filters and orders a stream
 * list with them and builds a one-line label per stream. normalizeResolution and normalizeSort
 * produce the enums that apply takes; apply keeps streams passing matchesResolution and sorts them
 * with a comparator chosen by the sort mode. sourceSummary and formatSize render the same fields
 * for display, and no state is kept between calls.
 */
package com.oblafen.streamforge.tv

import com.oblafen.streamforge.stremio.DebridCacheStatus
import com.oblafen.streamforge.stremio.StremioStream

/**
 * Pure helpers for filtering, ordering and summarizing TV stream sources.
 */
object TvSourcePolicy {
    /**
     * Input is trimmed and uppercased first, so " 4k " gives FOUR_K; null, blank or unknown text
     * falls back to ALL.
     */
    fun normalizeResolution(value: String?): TvResolutionFilter =
        when (value.orEmpty().trim().uppercase()) {
            "FOUR_K", "4K", "UHD", "2160P" -> TvResolutionFilter.FOUR_K
            "FULL_HD", "FHD", "1080P" -> TvResolutionFilter.FULL_HD
            "HD", "720P" -> TvResolutionFilter.HD
            "SD", "480P", "360P" -> TvResolutionFilter.SD
            else -> TvResolutionFilter.ALL
        }

    /**
     * Both "RD_FIRST" and "CACHED" map to CACHED; anything else, null included, gives RESOLUTION.
     */
    fun normalizeSort(value: String?): TvStreamSort =
        when (value.orEmpty().trim().uppercase()) {
            "SEEDERS" -> TvStreamSort.SEEDERS
            "SIZE" -> TvStreamSort.SIZE
            "RD_FIRST", "CACHED" -> TvStreamSort.CACHED
            else -> TvStreamSort.RESOLUTION
        }

    /**
     * Filtering runs before sorting, and sortedWith is stable, so streams equal on every key keep
     * their input order.
     */
    fun apply(
        streams: List<StremioStream>,
        resolution: TvResolutionFilter = TvResolutionFilter.ALL,
        sort: TvStreamSort = TvStreamSort.RESOLUTION,
    ): List<StremioStream> =
        streams
            .filter { matchesResolution(it, resolution) }
            .sortedWith(
                when (sort) {
                // Among streams of equal resolution, lower cacheRank comes first, then more
                // seeders.
                TvStreamSort.RESOLUTION -> compareByDescending<StremioStream> { it.resolutionRank }
                    .thenBy { cacheRank(it.cacheStatus) }
                    .thenByDescending { it.seeders }

                TvStreamSort.SEEDERS -> compareByDescending<StremioStream> { it.seeders }
                    .thenByDescending { it.resolutionRank }
                    .thenBy { cacheRank(it.cacheStatus) }

                TvStreamSort.SIZE -> compareByDescending<StremioStream> { it.sizeBytes }
                    .thenByDescending { it.resolutionRank }
                    .thenBy { cacheRank(it.cacheStatus) }

                TvStreamSort.CACHED -> compareBy<StremioStream> { cacheRank(it.cacheStatus) }
                    .thenByDescending { it.resolutionRank }
                    .thenByDescending { it.seeders }
                },
            )

    /**
     * Null or blank parts are dropped, so a cached stream ranked 1080 with 0 seeders and 1.5 GB
     * gives addonName, "RD+", "1080p" and "1.5 GB" joined by bullets.
     */
    fun sourceSummary(stream: StremioStream): String =
        listOfNotNull(
            stream.addonName,
            "RD+".takeIf { stream.cacheStatus == DebridCacheStatus.CACHED },
            stream.resolutionRank.takeIf { it > 0 }?.let { "${it}p" },
            stream.seeders.takeIf { it > 0 }?.let { "$it seeders" },
            formatSize(stream.sizeBytes).takeIf { it.isNotBlank() },
        )
            .filter { it.isNotBlank() }
            .joinToString(" • ")

    // Lower rank sorts first: cached, then unknown, then everything else.
    private fun cacheRank(status: DebridCacheStatus): Int =
        when (status) {
            DebridCacheStatus.CACHED -> 0
            DebridCacheStatus.UNKNOWN -> 1
            else -> 2
        }

    fun matchesResolution(stream: StremioStream, filter: TvResolutionFilter): Boolean =
        when (filter) {
            TvResolutionFilter.ALL -> true
            TvResolutionFilter.FOUR_K -> stream.resolutionRank >= 2160
            TvResolutionFilter.FULL_HD -> stream.resolutionRank in 1080..2159
            TvResolutionFilter.HD -> stream.resolutionRank in 720..1079
            // A rank of 0 also counts as SD, while negative ranks match only ALL.
            TvResolutionFilter.SD -> stream.resolutionRank in 1..719 || stream.resolutionRank == 0
        }

    /**
     * Binary units: 1_610_612_736 bytes gives "1.5 GB", and under 1_048_576 bytes gives an empty
     * string that sourceSummary omits; format uses the default locale's decimal separator.
     */
    fun formatSize(bytes: Long): String =
        when {
            bytes >= Gigabyte -> "%.1f GB".format(bytes.toDouble() / Gigabyte)
            bytes >= Megabyte -> "%.0f MB".format(bytes.toDouble() / Megabyte)
            else -> ""
        }

    private const val Megabyte = 1_048_576L
    private const val Gigabyte = 1_073_741_824L
}
