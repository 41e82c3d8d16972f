/*
 * Names the message codes and Bundle keys that both ends of an android.os.Message channel use for
 * torrent playback, and converts StreamPlaybackUiState to and from a Bundle. The low codes name
 * requests, while code 100 carries a state snapshot built by stateMessage.
 */
package com.oblafen.streamforge.torrent

import android.os.Bundle
import android.os.Message
import com.oblafen.streamforge.playback.StreamPlaybackUiState

object TorrentIpc {
    const val MSG_REGISTER = 1
    const val MSG_UNREGISTER = 2
    const val MSG_START_MAGNET = 3
    const val MSG_CLEAR = 4
    const val MSG_STATE = 100

    /**
     * KEY_MAGNET is not used by the state conversion; each of the other keys maps to one state
     * field.
     */
    const val KEY_MAGNET = "magnet"
    const val KEY_STATUS = "status"
    const val KEY_PROGRESS = "progress"
    const val KEY_DOWNLOAD_RATE = "downloadRate"
    const val KEY_PEERS = "peers"
    const val KEY_SELECTED_FILE = "selectedFile"
    const val KEY_STREAM_URL = "streamUrl"
    const val KEY_ERROR = "error"
    const val KEY_IS_LOADING = "isLoading"

    fun stateToBundle(state: StreamPlaybackUiState): Bundle = Bundle().apply {
        putString(KEY_STATUS, state.status)
        putFloat(KEY_PROGRESS, state.progress)
        putLong(KEY_DOWNLOAD_RATE, state.downloadRate)
        putInt(KEY_PEERS, state.peers)
        putString(KEY_SELECTED_FILE, state.selectedFile)
        putString(KEY_STREAM_URL, state.streamUrl)
        putString(KEY_ERROR, state.error)
        putBoolean(KEY_IS_LOADING, state.isLoading)
    }

    /**
     * Missing keys fall back to status "Ready", zero numbers, isLoading false and null strings, so
     * an empty Bundle still yields a full state.
     */
    fun bundleToState(bundle: Bundle): StreamPlaybackUiState = StreamPlaybackUiState(
        status = bundle.getString(KEY_STATUS) ?: "Ready",
        progress = bundle.getFloat(KEY_PROGRESS, 0f),
        downloadRate = bundle.getLong(KEY_DOWNLOAD_RATE, 0L),
        peers = bundle.getInt(KEY_PEERS, 0),
        selectedFile = bundle.getString(KEY_SELECTED_FILE),
        streamUrl = bundle.getString(KEY_STREAM_URL),
        error = bundle.getString(KEY_ERROR),
        isLoading = bundle.getBoolean(KEY_IS_LOADING, false),
    )

    /**
     * The Message is taken from the shared pool with no target Handler, so the caller decides
     * where to send it.
     */
    fun stateMessage(state: StreamPlaybackUiState): Message = Message.obtain(null, MSG_STATE).apply {
        data = stateToBundle(state)
    }
}
