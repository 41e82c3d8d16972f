/*
 * Renders a full-width password entry bound to two caller-owned states, the text and whether it is
 * shown. Edits and visibility toggles from PasswordEntryField are written back into those states.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ProfilesPagePasswordField(
    val password: MutableState<String>,
    val passwordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        PasswordEntryField(
            value = password.value,
            onValueChange = { password.value = it },
            label = "Password",
            visible = passwordVisible.value,
            onVisibleChange = { passwordVisible.value = it },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
