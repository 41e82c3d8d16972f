/*
 * Normalizes free-form language labels to short codes and uses those codes to choose a subtitle
 * track. pickPreferred tries each preferred language in order, then English, then any track.
 * Within a language it picks the first track not marked as forced.
 */
package com.oblafen.streamforge.player

import com.oblafen.streamforge.stremio.StremioSubtitle

object SubtitleSelection {
    fun languageCode(value: String): String {
        // Keeps only the first word before a comma, space or parenthesis. For example, "Portuguese
        // (Brazil)" becomes "portuguese" and then "pt", and "pt_BR" becomes "pt-br" and then "pt".
        val normalized = value.trim().lowercase()
            .replace('_', '-')
            .substringBefore(',')
            .substringBefore(' ')
            .substringBefore('(')
            .trim()
        if (normalized.isBlank() || normalized == "unknown" || normalized == "und") return ""
        return when (normalized.substringBefore('-')) {
            "eng", "english", "en" -> "en"
            "spa", "spanish", "es" -> "es"
            "heb", "hebrew", "he", "iw" -> "he"
            "ara", "arabic", "ar" -> "ar"
            "fre", "fra", "french", "fr" -> "fr"
            "ger", "deu", "german", "de" -> "de"
            "por", "portuguese", "pt", "pob", "pb" -> "pt"
            "ita", "italian", "it" -> "it"
            "rus", "russian", "ru" -> "ru"
            "castilian" -> "es"
            else -> normalized.substringBefore('-')
        }
    }

    /**
     * Labels it does not know are shown in upper case as given; for example, "nl" gives "NL".
     */
    fun displayLanguage(code: String): String = when (languageCode(code).ifEmpty { code.lowercase() }) {
        "en" -> "English"
        "es" -> "Spanish"
        "he" -> "Hebrew"
        "ar" -> "Arabic"
        "fr" -> "French"
        "de" -> "German"
        "pt" -> "Portuguese"
        "it" -> "Italian"
        "ru" -> "Russian"
        "unknown", "", "und" -> "Unknown"
        else -> code.ifBlank { "Unknown" }.uppercase()
    }

    fun pickPreferred(
        subtitles: List<StremioSubtitle>,
        preferredLanguages: List<String>
    ): StremioSubtitle? {
        if (subtitles.isEmpty()) return null
        for (language in preferredLanguages) {
            pickForLanguage(subtitles, languageCode(language))?.let { return it }
        }
        return pickForLanguage(subtitles, "en") ?: bestTrack(subtitles)
    }

    fun pickForLanguage(subtitles: List<StremioSubtitle>, language: String): StremioSubtitle? {
        val wanted = languageCode(language)
        if (wanted.isBlank()) return null
        val matches = subtitles.filter { languageCode(it.language) == wanted }
        return bestTrack(matches)
    }

    private fun bestTrack(tracks: List<StremioSubtitle>): StremioSubtitle? {
        if (tracks.isEmpty()) return null
        // Falls back to the first track when every track looks forced, so a non-empty list always
        // yields a track.
        return tracks.firstOrNull { !it.isForced() } ?: tracks.first()
    }

    private fun StremioSubtitle.isForced(): Boolean {
        val marker = "$id $language".lowercase()
        // Matches on substrings of id and language together, so any id containing "signs" also
        // counts as forced.
        return "forced" in marker || "foreign only" in marker || "signs" in marker
    }
}
