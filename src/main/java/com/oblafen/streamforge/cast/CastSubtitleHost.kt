/*
 * Serves subtitle tracks to a Cast receiver from a small HTTP server on an ephemeral port. publish
 * starts the server if needed, records each track by id and returns copies whose contentId points
 * here. serve then maps a request path back to a recorded track, converts its file to WebVTT once,
 * caches it, and shifts the timings by the current delay on every response. tracks, cache and
 * delayMs are shared between the caller's thread and the server threads.
 */
package com.oblafen.streamforge.cast

import android.content.Context
import com.oblafen.streamforge.CrashLogger
import com.oblafen.streamforge.player.SubtitleFileStore
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves the currently selected external subtitles as plain WebVTT over a
 * header-free LAN URL for Cast receivers.
 */
class CastSubtitleHost(
    private val context: Context,
) : NanoHTTPD("0.0.0.0", 0) {
    private val tracks = ConcurrentHashMap<Long, CastSubtitleTrack>()
    /**
     * Holds unshifted WebVTT per track id, so a delay change needs no reconversion.
     */
    private val cache = ConcurrentHashMap<Long, String>()
    @Volatile
    private var delayMs: Long = 0L

    fun publish(source: List<CastSubtitleTrack>, delayMs: Long = 0): List<CastSubtitleTrack> {
        this.delayMs = delayMs
        if (source.isEmpty()) {
            tracks.clear()
            cache.clear()
            return emptyList()
        }
        if (!isAlive) {
            runCatching { start(SOCKET_READ_TIMEOUT, true) }
                .onFailure { error ->
                    CrashLogger.log("Cast subtitle host failed: ${error.javaClass.simpleName}: ${error.message}")
                    // If the server fails to start, the original tracks are returned unchanged.
                    return source
                }
        }
        val host = CastStreamBridge.lanIpv4()
        if (host.isNullOrBlank() || listeningPort <= 0) return source

        tracks.clear()
        cache.clear()
        return source.map { track ->
            tracks[track.id] = track
            // serve never reads d; it applies the latest delayMs, and d only makes the URL differ
            // for each delay.
            val published = "http://$host:$listeningPort/sub/${track.id}.vtt?d=$delayMs"
            track.copy(contentId = published, contentType = "text/vtt")
        }
    }

    override fun serve(session: IHTTPSession): Response {
        if (session.method == Method.OPTIONS) {
            return cors(newFixedLengthResponse(Response.Status.OK, "text/plain", ""))
        }
        // For /sub/42.vtt this yields 42; a non-numeric name gives null and a 404.
        val trackId = session.uri.substringAfterLast('/').removeSuffix(".vtt").toLongOrNull()
        val track = trackId?.let(tracks::get)
            ?: return cors(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found"))
        val webVtt = cache[track.id] ?: runCatching {
            CastMediaPlanner.toWebVtt(File(SubtitleFileStore.materialize(context, track.url, track.language)).readText())
        }.onFailure { error ->
            CrashLogger.log("Cast subtitle convert failed id=${track.id}: ${error.message}")
        }.getOrNull()
        // A failed or blank conversion is not cached, so the next request tries again.
        if (webVtt.isNullOrBlank()) {
            return cors(newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "Subtitle unavailable"))
        }
        cache[track.id] = webVtt
        val body = CastMediaPlanner.shiftWebVtt(webVtt, delayMs)
        return cors(newFixedLengthResponse(Response.Status.OK, "text/vtt", body))
    }

    private fun cors(response: Response): Response {
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
        response.addHeader("Access-Control-Allow-Headers", "*")
        response.addHeader("Cache-Control", "no-cache")
        return response
    }
}
