package com.oblafen.streamforge.tv

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * Holds the launchers and error state so voice search can start from a plain no-argument callback.
 */
private class TvSearchVoiceAction(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val voiceError: MutableState<String?>,
    private val speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        // Each call passes the same stored values.
        tvSearchStartVoiceSearch(
            context = context,
            permissionLauncher = permissionLauncher,
            voiceError = voiceError,
            speechLauncher = speechLauncher,
        )
    }

}
