/*
 * Shows a single-line outlined field for an addon URL in a lazy list item, reading its text
 * through addonsPageUrl(urlState) and sending each edit to setAddonsPageUrl.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun LazyItemScope.AddonUrlField(
    urlState: MutableState<String>
) {
    // The field is controlled: typed text appears only once setAddonsPageUrl changes what
    // addonsPageUrl returns for urlState.
    OutlinedTextField(
        value = addonsPageUrl(urlState),
        onValueChange = { it: String -> setAddonsPageUrl(urlState, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Addon URL") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        singleLine = true
    )
}
