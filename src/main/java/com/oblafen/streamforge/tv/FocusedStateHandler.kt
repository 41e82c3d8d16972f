/*
 * Builds a focus-change callback that copies FocusState.isFocused into the given MutableState.
 */
package com.oblafen.streamforge.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private fun FocusedStateHandler(focusedState: MutableState<Boolean>) =
    { it: FocusState -> focusedState.value = it.isFocused }
