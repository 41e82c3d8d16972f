/*
 * Waits 120 ms inside a coroutine, then moves focus to the first action.
 */
package com.oblafen.streamforge.tv

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestFirstActionFocus(firstAction: FocusRequester) {
    delay(120)
    firstAction.requestFocus()
}
