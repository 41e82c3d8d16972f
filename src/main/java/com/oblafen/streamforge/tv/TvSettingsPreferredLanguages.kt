/*
 * Renders the preferred subtitle languages setting as a comma-separated list, so a list of "en"
 * and "de" shows "en, de".
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.oblafen.streamforge.library.LibraryState

internal class TvSettingsPreferredLanguages(val library: State<LibraryState>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val languages = library.value.preferredSubtitleLanguages.joinToString()
        // An empty list, or one that joins to blank text, shows English instead.
        val value = languages.ifBlank { "English" }
        SettingLine("Preferred languages", value)
    }
}
