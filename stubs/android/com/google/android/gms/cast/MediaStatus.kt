// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaStatus): the pretend receiver's player state.
package com.google.android.gms.cast

class MediaStatus internal constructor(
    val playerState: Int,
    val playbackRate: Double,
    val activeTrackIds: LongArray?,
    val textTrackStyle: TextTrackStyle?,
) {
    companion object {
        const val PLAYER_STATE_PLAYING = 2
        const val PLAYER_STATE_PAUSED = 3
    }
}
