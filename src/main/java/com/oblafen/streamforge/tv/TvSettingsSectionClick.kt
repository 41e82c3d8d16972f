/*
 * Click handler that makes its label the current settings section in shared state.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState

internal class TvSettingsSectionClick(val label: String, val section: MutableState<String>) :
    Function0<Unit> {
    override fun invoke() {
        section.value = label
    }
}
