/*
 * A button label that reads adminBusy, showing saving text while it is true and grant text
 * otherwise.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GrantProButtonLabel(private val adminBusy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (adminBusy.value) "Saving…" else "Grant Pro")
    }
}
