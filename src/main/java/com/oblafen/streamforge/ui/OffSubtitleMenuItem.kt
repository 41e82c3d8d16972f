/*
 * Renders an "Off" row in the subtitle menu. The row shows as selected while subtitlesOff is true.
 * Clicking it marks subtitles off, clears the chosen language and subtitle URL, and hides subtitle
 * display, all by writing to states the caller owns.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OffSubtitleMenuItem(private val subtitlesOff : MutableState<Boolean>, private val selectedLanguage : MutableState<String>, private val selectedSubtitleUrl : MutableState<String?>, private val showSubtitles : MutableState<Boolean>) {
    @Composable
    fun Content() {
        SubtitleMenuRow(
            title = "Off",
            isSelected = subtitlesOff.value,
            onClick = {
                subtitlesOff.value = true
                selectedLanguage.value = ""
                selectedSubtitleUrl.value = null
                showSubtitles.value = false
            },
        )
    }

}
