/*
 * Carries subtitle transcript text with its language and current cue; the defaults describe an
 * unavailable transcript.
 */
package com.oblafen.streamforge.player

data class SubtitleTranscriptContext(
    val text: String = "",
    val language: String? = null,
    val available: Boolean = false,
    val throughMs: Long = 0L,
    val currentCue: String = "",
    val note: String = "No subtitle transcript was available."
)
