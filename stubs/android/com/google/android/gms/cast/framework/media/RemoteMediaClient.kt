// Stand-in for the Cast framework (com.google.android.gms.cast.framework.media.RemoteMediaClient): the pretend
// receiver's player. It keeps the loaded media, position, pause state, rate, active tracks and text style, moves the
// position on while playing and tells the callbacks on the main thread after every change.
package com.google.android.gms.cast.framework.media

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.TextTrackStyle
import com.google.android.gms.common.api.PendingResult
import java.util.concurrent.CopyOnWriteArrayList

class RemoteMediaClient internal constructor() {
    abstract class Callback {
        open fun onStatusUpdated() {}
        open fun onMetadataUpdated() {}
    }

    class MediaChannelResult(val mediaStatus: MediaStatus?)

    private val callbacks = CopyOnWriteArrayList<Callback>()
    private val main = Handler(Looper.getMainLooper())
    /** Position at [sinceMs] (elapsed realtime); playing moves it on by the rate. */
    private var positionMs = 0L
    private var sinceMs = 0L

    var mediaInfo: MediaInfo? = null
        private set
    var mediaStatus: MediaStatus? = null
        private set

    /** The pretend receiver does not read the stream, so a loaded stream's length is unknown (-1). */
    val streamDuration: Long get() = if (mediaInfo == null) 0L else -1L

    val approximateStreamPosition: Long
        get() {
            val status = mediaStatus ?: return 0L
            if (status.playerState != MediaStatus.PLAYER_STATE_PLAYING) return positionMs
            return positionMs + ((SystemClock.elapsedRealtime() - sinceMs) * status.playbackRate).toLong()
        }

    fun registerCallback(callback: Callback) {
        callbacks.addIfAbsent(callback)
    }

    fun unregisterCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    fun hasMediaSession(): Boolean = mediaStatus != null

    fun load(request: MediaLoadRequestData): PendingResult<MediaChannelResult> {
        val info = request.mediaInfo ?: return result()
        mediaInfo = info
        val state = if (request.autoplay) MediaStatus.PLAYER_STATE_PLAYING else MediaStatus.PLAYER_STATE_PAUSED
        setStatus(request.currentTime.coerceAtLeast(0L), state, request.playbackRate,
            knownTracks(request.activeTrackIds), mediaStatus?.textTrackStyle)
        main.post { callbacks.forEach { it.onMetadataUpdated() } }
        return result()
    }

    fun play(): PendingResult<MediaChannelResult> = update(state = MediaStatus.PLAYER_STATE_PLAYING)

    fun pause(): PendingResult<MediaChannelResult> = update(state = MediaStatus.PLAYER_STATE_PAUSED)

    fun seek(options: MediaSeekOptions): PendingResult<MediaChannelResult> =
        update(position = options.position.coerceAtLeast(0L))

    fun setPlaybackRate(rate: Double): PendingResult<MediaChannelResult> = update(rate = rate)

    fun setActiveMediaTracks(trackIds: LongArray): PendingResult<MediaChannelResult> =
        update(trackIds = knownTracks(trackIds))

    fun setTextTrackStyle(style: TextTrackStyle): PendingResult<MediaChannelResult> = update(style = style)

    /** Ends the media session; the receiver goes idle. */
    fun stop(): PendingResult<MediaChannelResult> {
        if (mediaStatus != null) {
            mediaInfo = null
            mediaStatus = null
            positionMs = 0L
            main.post { callbacks.forEach { it.onStatusUpdated() } }
        }
        return result()
    }

    /** Commands change only a live media session. */
    private fun update(
        position: Long = approximateStreamPosition,
        state: Int? = null,
        rate: Double? = null,
        trackIds: LongArray? = null,
        style: TextTrackStyle? = null,
    ): PendingResult<MediaChannelResult> {
        val status = mediaStatus ?: return result()
        setStatus(position, state ?: status.playerState, rate ?: status.playbackRate,
            trackIds ?: status.activeTrackIds, style ?: status.textTrackStyle)
        return result()
    }

    private fun setStatus(position: Long, state: Int, rate: Double, trackIds: LongArray?, style: TextTrackStyle?) {
        positionMs = position
        sinceMs = SystemClock.elapsedRealtime()
        mediaStatus = MediaStatus(state, rate, trackIds, style)
        main.post { callbacks.forEach { it.onStatusUpdated() } }
    }

    /** The receiver keeps only ids of tracks the loaded media has. */
    private fun knownTracks(trackIds: LongArray?): LongArray {
        val ids = mediaInfo?.mediaTracks.orEmpty().map { it.id }.toSet()
        return trackIds?.filter { it in ids }?.toLongArray() ?: LongArray(0)
    }

    private fun result() = PendingResult(MediaChannelResult(mediaStatus))
}
