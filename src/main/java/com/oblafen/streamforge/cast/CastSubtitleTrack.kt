package com.oblafen.streamforge.cast

/**
 * One external subtitle sent to the receiver. [url] is the source and selects the track;
 * [contentId] and [contentType] are what the receiver fetches (CastSubtitleHost sets the hosted
 * WebVTT copy there).
 */
data class CastSubtitleTrack(
    val id: Long,
    val url: String,
    val contentId: String,
    val name: String,
    val language: String,
    val contentType: String,
)
