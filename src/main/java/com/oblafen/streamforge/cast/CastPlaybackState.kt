package com.oblafen.streamforge.cast

/** Pure model of what the phone UI shows while a Cast session is connected. */
data class CastPlaybackState(
    val connected: Boolean = false,
    val deviceName: String? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val paused: Boolean = true,
    val playbackSpeed: Float = 1f,
    val mediaLoaded: Boolean = false,
    val errorMessage: String? = null,
    val title: String = "",
    val artwork: String? = null,
)
