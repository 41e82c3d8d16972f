package com.oblafen.streamforge.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class OffSubtitleMenuItem(private val subtitlesOff : MutableState<Boolean>, private val selectedLanguage : MutableState<String>, private val selectedSubtitleUrl : MutableState<String?>, private val showSubtitles : MutableState<Boolean>) {
    @Composable
    fun Content() {
        // Clears both the language and the URL so no language row still appears selected, and
        // closes the menu.
        SubtitleMenuRow(
            text = "Off",
            selected = subtitlesOff.value,
            onClick = {
                subtitlesOff.value = true
                selectedLanguage.value = ""
                selectedSubtitleUrl.value = null
                showSubtitles.value = false
            },
        )
    }

}
