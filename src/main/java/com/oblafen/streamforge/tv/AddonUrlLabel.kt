/*
 * Shows a muted hint ahead of the wrapped field content while the URL text is blank.
 */
package com.oblafen.streamforge.tv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun AddonUrlLabel(addonUrl: MutableState<String>, inner: @Composable () -> Unit) {
    // isBlank also counts whitespace-only text as empty.
    if (addonUrl.value.isBlank()) Text("Plugin manifest URL", color = TvMuted)
    inner()
}
