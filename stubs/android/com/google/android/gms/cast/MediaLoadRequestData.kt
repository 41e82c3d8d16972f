// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaLoadRequestData): a load request.
package com.google.android.gms.cast

/**
 * Five fields only; the public request also carries queue data, custom data and credentials.
 */
class MediaLoadRequestData private constructor(
    val mediaInfo: MediaInfo?,
    val currentTime: Long,
    val autoplay: Boolean,
    val playbackRate: Double,
    val activeTrackIds: LongArray?,
) {
    class Builder {
        private var mediaInfo: MediaInfo? = null
        private var currentTime = 0L
        private var autoplay = true
        private var playbackRate = 1.0
        private var activeTrackIds: LongArray? = null

        fun setMediaInfo(value: MediaInfo?) = apply { mediaInfo = value }
        fun setCurrentTime(value: Long) = apply { currentTime = value }
        fun setAutoplay(value: Boolean) = apply { autoplay = value }
        fun setPlaybackRate(value: Double) = apply { playbackRate = value }
        fun setActiveTrackIds(value: LongArray?) = apply { activeTrackIds = value }
        fun build() = MediaLoadRequestData(mediaInfo, currentTime, autoplay, playbackRate, activeTrackIds)
    }
}
