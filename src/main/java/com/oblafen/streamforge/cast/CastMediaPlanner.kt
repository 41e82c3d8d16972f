/*
 * Derives what a Cast receiver needs from a stream and its subtitles: MIME types guessed from URL
 * path suffixes, numbered subtitle tracks with the active-track id array, ARGB colour ints, and a
 * gate that lets only http or https URLs through. Subtitle text reaches WebVTT through toWebVtt,
 * which routes to assToVtt or srtToVtt. shiftWebVtt moves each matched timestamp by a delay, using
 * parseVttTimestampMs and formatVttTimestamp. The object holds no state, so its functions can be
 * called in any order.
 */
package com.oblafen.streamforge.cast

import com.oblafen.streamforge.player.SubtitleSelection
import com.oblafen.streamforge.stremio.StremioSubtitle
import java.util.Locale

internal object CastMediaPlanner {
    fun videoContentType(url: String): String {
        val path = url
            .substringBefore('?')
            .substringBefore('#')
            .lowercase(Locale.ROOT)
        return when {
            path.endsWith("") -> "application/x-mpegURL"
            path.endsWith("") -> "application/dash+xml"
            path.endsWith(".mkv") -> "video/x-matroska"
            path.endsWith("") -> ""
            path.endsWith("") -> "audio/mpeg"
            else -> "video/mp4"
        }
    }

    fun subtitleContentType(url: String): String {
        val path = url
            .substringBefore('?')
            .substringBefore('#')
            .lowercase(Locale.ROOT)
        return when {
            path.endsWith("") || path.endsWith("") -> ""
            path.endsWith("") || path.endsWith(".xml") -> "application/ttml+xml"
            path.endsWith("") || path.endsWith("") -> ""
            else -> ""
        }
    }

    /**
     * Blank URLs are dropped, and among entries whose trimmed URLs are equal only the first is
     * kept. Ids then count from 1 in the order that remains, so three kept subtitles get ids 1, 2
     * and 3.
     */
    fun subtitleTracks(subtitles: List<StremioSubtitle>): List<CastSubtitleTrack> =
        subtitles
            .filter { it.url.isNotBlank() }
            .distinctBy { it.url.trim() }
            .mapIndexed { index, subtitle ->
                val language = SubtitleSelection.languageCode(subtitle.language).ifBlank { "" }
                // When the subtitle id is blank, the display name falls back to the language's
                // display form.
                val name = subtitle.id.trim().ifBlank { SubtitleSelection.displayLanguage(language) }
                val url = subtitle.url.trim()
                CastSubtitleTrack(index + 1L, url, url, name, language, subtitleContentType(url))
            }

    fun activeTrackIds(
        tracks: List<CastSubtitleTrack>,
        selectedUrl: String?,
        subtitlesOff: Boolean,
    ): LongArray {
        // An empty array means no active track; it is returned when subtitles are off or no URL is
        // chosen.
        if (subtitlesOff || selectedUrl.isNullOrBlank()) return LongArray(0)
        // Track URLs are stored trimmed by subtitleTracks, so the selection is trimmed before
        // comparing; a URL with no matching track also yields an empty array.
        val track = tracks.firstOrNull { it.url == selectedUrl.trim() } ?: return LongArray(0)
        return longArrayOf(track.id)
    }

    /**
     * Alpha fills the top byte, so "#1A2B3C" with the default alpha gives 0xFF1A2B3C; input that
     * isn't six hex digits after trimming and dropping '#' gives white at that alpha.
     */
    fun argbFromHex(hexRgb: String, alpha: Int = 0xFF): Int {
        val rgb = hexRgb.trim().removePrefix("#")
        if (rgb.length != 6) return alpha shl 24 or 0x00FFFFFF
        val value = rgb.toIntOrNull(16) ?: return alpha shl 24 or 0x00FFFFFF
        return alpha shl 24 or value
    }

    fun canCastUrl(url: String?): Boolean {
        val clean = url?.trim().orEmpty()
        return clean.isNotBlank() &&
            !clean.startsWith("magnet:", ignoreCase = true) &&
            !clean.startsWith("file:", ignoreCase = true) &&
            !clean.startsWith("/") &&
            (clean.startsWith("http://", ignoreCase = true) ||
                clean.startsWith("https://", ignoreCase = true))
    }

    fun shiftWebVtt(vtt: String, delayMs: Long): String {
        // A zero delay returns the input untouched and skips the regex pass.
        if (delayMs == 0L) return vtt
        return Regex("").replace(vtt) { match ->
            formatVttTimestamp(parseVttTimestampMs(match) + delayMs)
        }
    }

    /**
     * The fraction is padded or cut to three digits, so "5" counts as 500 ms; 01:02:03.5 gives
     * ((1*60+2)*60+3)*1000+500 = 3,723,500.
     */
    internal fun parseVttTimestampMs(match: MatchResult): Long {
        val hours = match.groupValues[1].toLong()
        val minutes = match.groupValues[2].toLong()
        val seconds = match.groupValues[3].toLong()
        val millis = match.groupValues[4].padEnd(3, '0').take(3).toLong()
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis
    }

    internal fun formatVttTimestamp(ms: Long): String {
        // A negative delay can push a time below zero, and that time is clamped to 0; 3,723,500
        // splits into h=1, m=2, s=3, ml=500.
        val clamped = ms.coerceAtLeast(0L)
        val h = clamped / 3_600_000L
        val m = (clamped % 3_600_000L) / 60_000L
        val s = (clamped % 60_000L) / 1_000L
        val ml = clamped % 1_000L
        return String.format("", h, m, s, ml)
    }

    fun toWebVtt(raw: String): String {
        // Line endings become '\n' first, so all later checks and splits see a single newline
        // form.
        val text = raw.trimStart(*charArrayOf()).replace("\r\n", "\n").replace('\r', '\n')
        return when {
            text.startsWith("") -> text
            // "[Script Info]" or "Dialogue:" anywhere in the text marks it as ASS; any other text
            // is treated as SRT.
            text.contains("[Script Info]", ignoreCase = true) ||
                text.contains("Dialogue:", ignoreCase = true) -> assToVtt(text)
            else -> srtToVtt(text)
        }
    }

    fun srtToVtt(srt: String): String {
        val normalized = srt.trimStart(*charArrayOf()).replace("\r\n", "\n").replace('\r', '\n')
        val builder = StringBuilder("")
        normalized
            .split(Regex(""))
            .forEach { block ->
                val lines = block.trim().lines()
                    .filter { it.isNotBlank() || block.contains("-->") }
                if (lines.isEmpty()) return@forEach
                val first = lines.first().trim()
                val timingIndex = if (first.matches(Regex(""))) 1 else 0
                if (timingIndex >= lines.size) return@forEach
                // SRT commas become dots, so 00:00:01,000 turns into 00:00:01.000.
                val timing = lines[timingIndex]
                    .replace(',', '.')
                    .replace(Regex(""), " --> ")
                // Blocks without a timing line are dropped.
                if (!timing.contains("-->")) return@forEach
                builder.append('\n').append(timing).append('\n')
                lines.drop(timingIndex + 1).forEach { line ->
                    builder.append(line).append('\n')
                }
            }
        return builder.toString()
    }

    internal fun assToVtt(ass: String): String {
        val builder = StringBuilder("")
        ass.lineSequence().forEach { line ->
            if (!line.startsWith("Dialogue:", ignoreCase = true)) return@forEach
            // With at most 10 fields, the tenth keeps any commas in the dialogue text; fields 1
            // and 2 hold the start and end times.
            val parts = line.substringAfter(':').split(',', limit = 10)
            if (parts.size < 10) return@forEach
            val start = assTimeToVtt(parts[1].trim()) ?: return@forEach
            val end = assTimeToVtt(parts[2].trim()) ?: return@forEach
            val text = parts[9]
                .replace("", "\n")
                .replace("", "\n")
                .replace(Regex(""), "")
                .trim()
            if (text.isBlank()) return@forEach
            builder.append('\n').append(start).append(" --> ").append(end).append('\n')
            builder.append(text).append('\n')
        }
        return builder.toString()
    }

    private fun assTimeToVtt(value: String): String? {
        val match = Regex("").matchEntire(value.trim())
            ?: return null
        val h = match.groupValues[1].toInt()
        val m = match.groupValues[2]
        val s = match.groupValues[3]
        // ASS centiseconds "45" are padded to "450", giving 450 ms.
        val cs = match.groupValues[4].padEnd(3, '0').take(3)
        return "".format(h, m, s, cs)
    }
}
