/*
 * Wraps a RandomAccessFile already positioned at the range start, so a response body stops after
 * exactly the requested byte count. Each read lowers remaining by what was read. An end-of-file or
 * empty read closes the file early, and close ignores any error from a repeated close.
 */
package com.oblafen.streamforge.torrent

import java.io.InputStream
import java.io.RandomAccessFile

// Reads at most `remaining` bytes from the file and closes it once the data runs out.
internal class RangeInputStream(
    private var remaining: Long,
    private val raf: RandomAccessFile,
) : InputStream() {

    override fun read(): Int {
        if (remaining <= 0) return -1
        val value = raf.read()
        if (value >= 0) remaining -= 1L else runCatching { raf.close() }
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (remaining <= 0L) {
            runCatching { raf.close() }
            return -1
        }
        // The smaller of length and remaining always fits in an Int, so the narrowing is lossless.
        val toRead = minOf(length.toLong(), remaining).toInt()
        val count = raf.read(buffer, offset, toRead)
        if (count > 0) remaining -= count.toLong() else runCatching { raf.close() }
        return count
    }

    override fun close() {
        runCatching { raf.close() }
    }
}
