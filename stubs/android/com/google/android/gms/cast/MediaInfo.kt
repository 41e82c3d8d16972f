// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaInfo): what a load sends to the receiver.
package com.google.android.gms.cast

class MediaInfo private constructor(
    val contentId: String?,
    val streamType: Int,
    val contentType: String?,
    val metadata: MediaMetadata?,
    val mediaTracks: List<MediaTrack>?,
) {
    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_BUFFERED
        private var contentType: String? = null
        private var metadata: MediaMetadata? = null
        private var mediaTracks: List<MediaTrack>? = null

        fun setStreamType(value: Int) = apply { streamType = value }
        fun setContentType(value: String?) = apply { contentType = value }
        fun setMetadata(value: MediaMetadata?) = apply { metadata = value }
        fun setMediaTracks(value: List<MediaTrack>?) = apply { mediaTracks = value }
        fun build() = MediaInfo(contentId, streamType, contentType, metadata, mediaTracks)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED = 1
    }
}
