/*
 * Copies each FocusState's isFocused flag into the shared focused state, so composables reading
 * that state follow the focus.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class TvOptionFocusChanged(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        focused.value = state.isFocused
    }
}
