/*
 * Starts voice input for TV search. TvSearchVoiceAction packages the context, both launchers and
 * the error state as a callback that takes no arguments, so a button can trigger it directly. The
 * callback forwards to tvSearchStartVoiceSearch. That function first clears any earlier voice
 * error, then checks RECORD_AUDIO and launches either the speech recognition intent or the
 * permission request, never both. Results come back through the callbacks that were registered
 * with each launcher.
 */
package com.oblafen.streamforge.tv

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

private class TvSearchVoiceAction(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val voiceError: MutableState<String?>,
    private val speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        tvSearchStartVoiceSearch(
            context = context,
            permissionLauncher = permissionLauncher,
            voiceError = voiceError,
            speechLauncher = speechLauncher,
        )
    }

}

/**
 * Starts the device's speech recogniser for a search (free-form, "Search StreamForge"), as TvSearchHeader's mic
 * button does; without RECORD_AUDIO it asks for the permission instead.
 */
internal fun tvSearchStartVoiceSearch(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    voiceError: MutableState<String?>,
    speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // The error is cleared before either branch runs, so an old message does not stay on screen
    // during a new attempt.
    voiceError.value = null
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        // The free-form language model lets spoken titles be recognised as open text. EXTRA_PROMPT
        // supplies the text the recogniser shows to the user.
        speechLauncher.launch(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Search StreamForge"),
        )
    } else {
        // This branch only asks for the permission; it does not start recognition afterwards.
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
