/*
 * Captures the current image of a SurfaceView as a downscaled JPEG, encoded as base64 and wrapped
 * in a PlayerFrameContext. capture checks the surface, then posts to the view's thread to allocate
 * a bitmap and ask PixelCopy to fill it. The coroutine resumes from a main-looper callback. encode
 * shrinks, compresses and recycles the bitmaps. captureBurst repeats capture with pauses between
 * calls. The failures this code checks for resume with an unavailable or noted context instead of
 * an image.
 */
package com.oblafen.streamforge.player

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.PixelCopy
import android.view.SurfaceView
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

object PlayerFrameCapture {
    private const val MAX_WIDTH = 640
    private const val MAX_HEIGHT = 360

    suspend fun capture(view: SurfaceView?): PlayerFrameContext {
        // With no usable surface, the method returns an unavailable context without suspending.
        if (view == null || view.width <= 0 || view.height <= 0 || !view.holder.surface.isValid) {
            return PlayerFrameContext()
        }
        return suspendCancellableCoroutine { continuation ->
            view.post {
                // Rechecked inside post because the coroutine may have been cancelled, or the
                // surface lost, before the posted block runs.
                if (!continuation.isActive || view.width <= 0 || view.height <= 0 || !view.holder.surface.isValid) {
                    if (continuation.isActive) continuation.resume(PlayerFrameContext())
                    return@post
                }
                // Any exception from allocation becomes null and is reported as an unavailable
                // frame.
                val bitmap = runCatching {
                    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                }.getOrNull()
                if (bitmap == null) {
                    continuation.resume(PlayerFrameContext())
                    return@post
                }

                PixelCopy.request(
                    view,
                    bitmap,
                    { copyResult ->
                        if (!continuation.isActive) {
                            // When the coroutine was cancelled during the copy, the bitmap is
                            // freed and nothing is resumed.
                            bitmap.recycle()
                            return@request
                        }
                        if (copyResult != PixelCopy.SUCCESS) {
                            bitmap.recycle()
                            continuation.resume(
                                PlayerFrameContext(note = "Current frame could not be captured."),
                            )
                            return@request
                        }

                        // encode takes the bitmap over and recycles it.
                        continuation.resume(encode(bitmap))
                    },
                    Handler(Looper.getMainLooper()),
                )
            }
        }
    }

    suspend fun captureBurst(
        view: SurfaceView?,
        count: Int = 3,
        gapMs: Long = 350L,
    ): List<PlayerFrameContext> {
        // A count of 1, 0 or a negative number gives a single capture.
        if (count <= 1) return listOf(capture(view))
        val frames = buildList {
            repeat(count) { index ->
                add(capture(view))
                // No pause follows the last capture, so the defaults of 3 and 350 ms wait 700 ms
                // in total.
                if (index < count - 1) delay(gapMs)
            }
        }
        // Keep only usable frames, falling back to the first one when none were captured.
        return frames.filter { it.available }.ifEmpty { frames.take(1) }
    }

    private fun encode(source: Bitmap): PlayerFrameContext {
        // Fits the frame inside 640x360 without upscaling. For example, 1920x1080 gives min(0.333,
        // 0.333) and becomes 640x360, while 320x240 keeps a scale of 1.
        val scale = minOf(
            1f,
            minOf(
                MAX_WIDTH.toFloat() / source.width.coerceAtLeast(1),
                MAX_HEIGHT.toFloat() / source.height.coerceAtLeast(1),
            ),
        )
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                source,
                (source.width * scale).roundToInt().coerceAtLeast(1),
                (source.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
        } else {
            source
        }
        val bytes = ByteArrayOutputStream().use { output ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 52, output)
            output.toByteArray()
        }
        // The identity check keeps the source from being recycled twice when no scaled copy was
        // made.
        if (scaled !== source) scaled.recycle()
        source.recycle()

        // Empty output means no JPEG bytes were written, so a note is returned in place of an
        // image.
        if (bytes.isEmpty()) {
            return PlayerFrameContext(note = "Current frame could not be encoded.")
        }
        return PlayerFrameContext(
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
            available = true,
            note = "Current playback frame captured.",
        )
    }
}
