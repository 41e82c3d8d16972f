/*
 * Shows a single-line, full-width outlined text field for a display name, reading and writing a
 * MutableState that the caller owns.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ProfilesPageDisplayNameField(
    val displayName: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedTextField(
            value = displayName.value,
            onValueChange = { displayName.value = it },
            label = { Text("Display name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
