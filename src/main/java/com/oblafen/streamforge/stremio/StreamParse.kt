package com.oblafen.streamforge.stremio

import java.util.Locale

/**
 * Quality / classification parsing for stream candidates.
 */
object StreamParse {

    /** Approximate vertical resolution as an integer (0 = unknown). */
    fun resolutionRank(vararg texts: String?): Int {
        // Null texts are skipped, and if nothing remains the result is 0.
        val haystack = texts.filterNotNull().joinToString(" ").lowercase(Locale.ROOT)
        if (haystack.isBlank()) return 0
        // Checks run from highest to lowest, so text naming both 2160 and 1080 ranks as 2160.
        return when {
            hasUhd(haystack) -> 2160
            has1080(haystack) -> 1080
            has720(haystack) -> 720
            hasSd(haystack) -> 480
            else -> 0
        }
    }

    // Match each tag only when not adjoined by other digits, so e.g. "10800"
    // is not read as 1080.
    private fun hasUhd(hay: String): Boolean =
        hay.containsQuality("2160") || hay.containsQuality("4k") || hay.containsQuality("uhd") ||
            hay.contains("3840x2160") || hay.contains("3840×2160")

    private fun has1080(hay: String): Boolean =
        hay.containsQuality("1080") || hay.containsQuality("fhd") || hay.contains("1920x1080") ||
            hay.contains("1920×1080") || FULL_HD.containsMatchIn(hay)

    private fun has720(hay: String): Boolean = hay.containsQuality("720")

    private fun hasSd(hay: String): Boolean = hay.containsQuality("480") || hay.containsQuality("576")

    /**
     * Matches "fullhd", "full hd", "full.hd", "full_hd" and "full-hd".
     */
    private val FULL_HD = Regex("full[\\s._-]*hd")

    /**
     * Only digits are excluded as neighbours, so "1080p" and "[720]" still match.
     */
    private fun String.containsQuality(token: String): Boolean =
        Regex("(?<![0-9])${Regex.escape(token)}(?![0-9])").containsMatchIn(this)

    /**
     * True exactly when there is a magnet link and neither a direct nor an
     * external URL.
     */
    fun isMagnetPlayback(magnet: String?, directUrl: String?, externalUrl: String?): Boolean =
        magnet != null && directUrl == null && externalUrl == null

    /** The single string handed to the player: direct URL, else external URL, else magnet. */
    fun playableInput(magnet: String?, directUrl: String?, externalUrl: String?): String? =
        directUrl ?: externalUrl ?: magnet
}
