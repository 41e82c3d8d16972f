/*
 * Draws one row of a lazy language menu. The index picks a language code from items, and the row
 * shows that code's display name. The row counts as selected only while subtitles are on and the
 * shared selectedLanguage holds exactly that code.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblafen.streamforge.player.SubtitleSelection.displayLanguage
import com.oblafen.streamforge.stremio.StremioSubtitle

internal class LanguageItemContent(
    private val items: List<String>,
    private val subtitles: List<StremioSubtitle>,
    private val grouped: Map<String, List<StremioSubtitle>>,
    private val subtitlesOff: MutableState<Boolean>,
    private val selectedLanguage: MutableState<String>,
    private val selectedSubtitleUrl: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val code = items[index]
        SubtitleMenuRow(
            title = displayLanguage(code),
            isSelected = !subtitlesOff.value && selectedLanguage.value == code,
            onClick = remember(subtitles, code, grouped) {
                LanguageSubtitleSelect(subtitles, code, grouped, subtitlesOff, selectedLanguage, selectedSubtitleUrl)
            },
        )
    }
}
