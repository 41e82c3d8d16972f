/*
 * Draws one lazy-list row per subtitle track, titled by its id or, when the id is blank, by its
 * language. A row is selected while subtitles are on and its url equals the shared
 * selectedSubtitleUrl. Clicking it turns subtitles on, stores the track's language code and url,
 * and sets showSubtitles to false.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.player.SubtitleSelection.languageCode
import com.oblafen.streamforge.stremio.StremioSubtitle

internal class SubtitleItemContent(
    private val items: List<StremioSubtitle>,
    private val subtitlesOff: MutableState<Boolean>,
    private val selectedSubtitleUrl: MutableState<String?>,
    private val selectedLanguage: MutableState<String>,
    private val showSubtitles: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val subtitle = items[index]
        SubtitleMenuRow(
            title = subtitle.id.ifBlank { subtitle.language },
            isSelected = !subtitlesOff.value && subtitle.url == selectedSubtitleUrl.value,
            onClick = {
                subtitlesOff.value = false
                selectedLanguage.value = languageCode(subtitle.language)
                selectedSubtitleUrl.value = subtitle.url
                showSubtitles.value = false
            },
        )
    }
}
