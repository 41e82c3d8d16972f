/*
 * Turns a subtitle reference into a local UTF-8 file that the player can open by path. Local paths
 * and file: URIs pass through unchanged. Anything else is cached in cache/subs under the SHA-1 hex
 * of the trimmed URL. On a cache miss it is downloaded with a size cap, unpacked if it has a gzip
 * header, given a format extension, and decoded from its BOM, from UTF-8, or from a code page
 * chosen by language. Later calls find the cached file by its hash prefix alone.
 */
package com.oblafen.streamforge.player

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.zip.GZIPInputStream

/**
 * Copies a subtitle to a local cache file and returns its absolute path, re-encoding the
 * text as UTF-8.
 */
object SubtitleFileStore {
    /**
     * This cap applies to the raw download and again to the unpacked output, so a small compressed
     * file cannot expand past it.
     */
    private const val MAX_DOWNLOAD_BYTES = 5_000_000

    /**
     * Returns an absolute local path for the subtitle. Existing local paths and file: URIs
     * are returned directly; remote subtitles are cached under cache/subs by URL hash.
     */
    fun materialize(context: Context, url: String, language: String = ""): String {
        val trimmed = url.trim()
        require(trimmed.isNotBlank()) { "subtitle url is blank" }
        // A leading slash counts as a local path only when a regular file exists there; otherwise
        // the string goes on to the URL handling.
        if (trimmed.startsWith("/") && File(trimmed).isFile) return File(trimmed).absolutePath
        if (trimmed.startsWith("file:", ignoreCase = true)) {
            return File(URI(trimmed)).absolutePath
        }

        val dir = File(context.applicationContext.cacheDir, "subs").apply { mkdirs() }
        val key = sha1(trimmed)
        // Any file name starting with the hash is a hit whatever its extension, as long as the
        // file is over 32 bytes; smaller files are skipped and the subtitle is fetched again.
        dir.listFiles()?.forEach { f ->
            if (f.name.startsWith(key) && f.length() > 32) return f.absolutePath
        }

        val bytes = inflateIfNeeded(download(trimmed))
        // Detect the format by content first, falling back to the URL extension.
        val extension = detectExtension(bytes) ?: extensionFromUrl(trimmed)
        val text = decodeToUtf8(bytes, language)
        val out = File(dir, "$key.$extension")
        out.writeText(text, Charsets.UTF_8)
        return out.absolutePath
    }

    internal fun inflateIfNeeded(bytes: ByteArray): ByteArray {
        if (bytes.size < 2 || bytes[0] != 0x1f.toByte() || bytes[1] != 0x8b.toByte()) {
            return bytes
        }
        val buffer = ByteArrayOutputStream()
        GZIPInputStream(ByteArrayInputStream(bytes)).use { input ->
            val chunk = ByteArray(8192)
            var total = 0
            while (true) {
                val n = input.read(chunk)
                if (n < 0) break
                total += n
                if (total > MAX_DOWNLOAD_BYTES) error("subtitle file is too large")
                buffer.write(chunk, 0, n)
            }
        }
        return buffer.toByteArray()
    }

    /** Guesses the subtitle format from the start of the text, or null if unknown. */
    internal fun detectExtension(bytes: ByteArray): String? {
        // Only the first 120 characters after any leading U+FEFF and NUL characters are checked,
        // and the empty language sends non-UTF-8 input to windows-1252.
        val head = decodeToUtf8(bytes, "").trimStart('\uFEFF', '\u0000').take(120)
        return when {
            head.startsWith("WEBVTT") -> "vtt"
            head.contains("[Script Info]", ignoreCase = true) -> "ass"
            // Order matters here: a WebVTT header wins even though its cues also contain an arrow.
            head.contains("-->") -> "srt"
            else -> null
        }
    }

    internal fun decodeToUtf8(bytes: ByteArray, language: String): String {
        val utf8Bom = bytes.size >= 3 &&
            bytes[0] == 0xef.toByte() && bytes[1] == 0xbb.toByte() && bytes[2] == 0xbf.toByte()
        if (utf8Bom) return String(bytes.copyOfRange(3, bytes.size), Charsets.UTF_8)
        if (bytes.size >= 2 && bytes[0] == 0xff.toByte() && bytes[1] == 0xfe.toByte()) {
            return String(bytes.copyOfRange(2, bytes.size), Charsets.UTF_16LE)
        }
        if (bytes.size >= 2 && bytes[0] == 0xfe.toByte() && bytes[1] == 0xff.toByte()) {
            return String(bytes.copyOfRange(2, bytes.size), Charsets.UTF_16BE)
        }

        val utf8 = String(bytes, Charsets.UTF_8)
        // Up to three replacement characters are tolerated; a fourth switches decoding to a legacy
        // single-byte code page.
        if (utf8.count { it == '\uFFFD' } <= 3) return utf8

        // For example, "Hebrew" and "iw" both normalize to "he" and get windows-1255; blank or
        // unknown languages get windows-1252.
        val fallback = when (SubtitleSelection.languageCode(language)) {
            "he" -> Charset.forName("windows-1255")
            "ar" -> Charset.forName("windows-1256")
            else -> Charset.forName("windows-1252")
        }
        return String(bytes, fallback)
    }

    private fun download(url: String): ByteArray {
        // Only spaces are percent-encoded; other characters reach URL unchanged.
        val normalizedUrl = url.trim().replace(" ", "%20")
        val connection = URL(normalizedUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Accept", "text/plain,text/vtt,application/x-subrip,*/*")
        // A gzip body that arrives anyway is unpacked later by inflateIfNeeded.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("User-Agent", "Cinemize/1")
        try {
            val code = connection.responseCode
            if (code !in 200..299) error("subtitle server returned $code")
            val buffer = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val chunk = ByteArray(8192)
                var total = 0
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    total += n
                    if (total > MAX_DOWNLOAD_BYTES) error("subtitle file is too large")
                    buffer.write(chunk, 0, n)
                }
            }
            return buffer.toByteArray()
        } finally {
            connection.disconnect()
        }
    }

    private fun extensionFromUrl(url: String): String {
        // For example, "/a/b.VTT?x=1" gives "b.vtt" and so "vtt"; names with no known extension
        // default to srt.
        val clean = url.substringBefore('?').substringAfterLast('/').lowercase()
        return when {
            clean.endsWith(".vtt") -> "vtt"
            clean.endsWith(".ass") || clean.endsWith(".ssa") -> "ass"
            else -> "srt"
        }
    }

    private fun sha1(value: String): String {
        val digest = MessageDigest.getInstance("SHA-1")
            .digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
