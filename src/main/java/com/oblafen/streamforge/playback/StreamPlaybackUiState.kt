/*
 * Immutable snapshot the engine publishes to the UI; the defaults describe an idle state with no
 * error.
 */
package com.oblafen.streamforge.playback

data class StreamPlaybackUiState(
    val status: String = "Ready",
    val progress: Float = 0f,
    val downloadRate: Long = 0L,
    val peers: Int = 0,
    val selectedFile: String? = null,
    val streamUrl: String? = null,
    val error: String? = null,
    val isLoading: Boolean = false,
)
