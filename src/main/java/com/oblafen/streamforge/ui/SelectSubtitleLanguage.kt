/*
 * A click handler that turns subtitles on for one language code. It resolves a subtitle for that
 * code, clears the off flag, records the code and stores the chosen subtitle's URL in shared
 * state.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.player.SubtitleSelection
import com.oblafen.streamforge.stremio.StremioSubtitle

internal class LanguageSubtitleSelect(private val subtitles : List<StremioSubtitle>, private val code : String, private val grouped : Map<String, List<StremioSubtitle>>, private val subtitlesOff : MutableState<Boolean>, private val selectedLanguage : MutableState<String>, private val selectedSubtitleUrl : MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Fall back to the first subtitle of the language group when no preferred one is picked
        val target = SubtitleSelection.pickForLanguage(subtitles, code) ?: grouped[code]?.firstOrNull()
        subtitlesOff.value = false
        selectedLanguage.value = code
        // If neither lookup finds a subtitle, the URL becomes null while the language stays
        // selected and subtitles stay marked as on.
        selectedSubtitleUrl.value = target?.url
    }
}
