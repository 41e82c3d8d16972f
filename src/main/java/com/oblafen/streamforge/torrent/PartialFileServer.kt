/*
 * Serves a file that may still be downloading over local HTTP, answering every request path with
 * that one file. For each request it resolves the file and its expected size from the providers
 * and parses any Range header. It then waits up to 8 seconds, polling every 200 ms, for
 * availableBytesProvider to cover the bytes it needs. The reply is clipped to what has arrived and
 * streamed through RangeInputStream, or is a 404 or 503 while the data is missing.
 */
package com.oblafen.streamforge.torrent

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.RandomAccessFile

class PartialFileServer(
    private val fileProvider: () -> File?,
    private val totalSizeProvider: () -> Long? = { null },
    private val availableBytesProvider: () -> Long? = { null },
) : NanoHTTPD("127.0.0.1", 0) {

    // The server binds port 0, so the system chooses the port and this url holds the real port
    // only after the server is started.
    val url: String get() = "http://127.0.0.1:$listeningPort/video"

    override fun serve(session: IHTTPSession): Response {
        val file = fileProvider()
        if (file == null) {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                "No file",
            )
        }

        if (!file.exists()) {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                "Waiting for file",
            )
        }

        // A missing, zero or negative expected size falls back to the length on disk; safeTotal
        // keeps the size at least 1 so the last index never goes below 0.
        val totalSize = totalSizeProvider()?.takeIf { it > 0L } ?: file.length()
        val safeTotal = totalSize.coerceAtLeast(1L)
        val rangeHeader = session.headers["range"]

        var start = 0L
        var end = safeTotal - 1L

        // For a total of 1000, "bytes=100-" gives 100-999 and "bytes=-300" gives 700-999.
        // "bytes=500-200" has its end raised to 500. An unparsable start becomes 0, and a list of
        // ranges leaves the end unparsable so it runs to the last byte.
        if (rangeHeader?.startsWith("bytes=") == true) {
            val spec = rangeHeader.removePrefix("bytes=")
            val parts = spec.split("-", limit = 2)
            val suffix = if (parts[0].isEmpty()) parts.getOrNull(1)?.toLongOrNull() else null
            start = if (suffix != null) {
                (safeTotal - suffix).coerceIn(0L, (safeTotal - 1L).coerceAtLeast(0L))
            } else {
                parts[0].toLongOrNull()?.coerceIn(0L, (safeTotal - 1L).coerceAtLeast(0L)) ?: 0L
            }
            end = if (suffix != null) (safeTotal - 1L) else parts.getOrNull(1)?.toLongOrNull() ?: (safeTotal - 1L)
            end = end.coerceIn(start, safeTotal - 1L)
        }

        // A full request needs only the first 64 KiB, or the whole file if it is smaller; a ranged
        // one needs every byte through start, so the count is start + 1.
        val neededBytes = if (rangeHeader == null) minOf(safeTotal, PROBE_BYTES) else (start + 1L)
        val available = waitForAvailable(neededBytes, safeTotal)

        if (available <= 0L) {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                "Waiting for data",
            )
        }

        if (start >= available) {
            return newFixedLengthResponse(
                Response.Status.SERVICE_UNAVAILABLE,
                "text/plain",
                "Bytes not downloaded yet",
            ).apply {
                addHeader("Retry-After", "2")
                addHeader("Accept-Ranges", "bytes")
            }
        }

        // Both branches end at the last downloaded byte. With a total of 1000, 400 bytes available
        // and range 100-900, the reply covers 100-399, so the content length is 300; a 200 reply
        // can likewise be shorter than the full size.
        val limitedEnd = if (rangeHeader == null) {
            (available - 1L).coerceAtLeast(0L)
        } else {
            minOf(end, available - 1L)
        }
        val contentLength = (limitedEnd - start + 1L).coerceAtLeast(0L)

        // Once the stream is built, RangeInputStream owns and closes the file; the catch closes it
        // only when setup fails.
        val raf = RandomAccessFile(file, "r")
        return try {
            raf.seek(start)
            val stream = RangeInputStream(contentLength, raf)
            val mimeType = when (file.extension.lowercase()) {
                "mkv" -> "video/x-matroska"
                "webm" -> "video/webm"
                else -> "video/mp4"
            }

            newFixedLengthResponse(
                if (rangeHeader == null) Response.Status.OK else Response.Status.PARTIAL_CONTENT,
                mimeType,
                stream,
                contentLength,
            ).apply {
                addHeader("Accept-Ranges", "bytes")
                addHeader("Content-Length", contentLength.toString())
                // Content-Range is sent on 200 replies too, always against the full expected size.
                addHeader("Content-Range", "bytes $start-$limitedEnd/$safeTotal")
                addHeader("Connection", "keep-alive")
            }
        } catch (error: Throwable) {
            runCatching { raf.close() }
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                "Read failed: ${error.message}",
            )
        }
    }

    // A null or negative provider value counts as nothing downloaded, and the result is capped at
    // the total size.
    private fun currentAvailable(total: Long): Long {
        val available = availableBytesProvider()?.takeIf { it >= 0L } ?: 0L
        return available.coerceIn(0L, total)
    }

    // Blocks the request thread and returns the last count seen even on timeout or interrupt, so
    // callers must still compare it with what they need; the interrupt flag is restored before
    // returning.
    private fun waitForAvailable(neededExclusive: Long, total: Long): Long {
        val deadline = System.nanoTime() + WAIT_NS
        while (true) {
            val available = currentAvailable(total)
            if (available >= neededExclusive || available >= total) {
                return available
            }
            if (System.nanoTime() >= deadline) {
                return available
            }
            try {
                Thread.sleep(POLL_MS)
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
                return available
            }
        }
    }

    companion object {
        private const val PROBE_BYTES = 64 * 1024L
        private const val WAIT_NS = 8_000_000_000L
        private const val POLL_MS = 200L
    }
}
