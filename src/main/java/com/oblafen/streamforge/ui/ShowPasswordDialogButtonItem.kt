package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ShowPasswordDialogButtonItem(
  private val showPasswordDialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
    // Renders an always-enabled "Change password" button. Its only effect is to set the shared
    // dialog flag to true, and this item never sets the flag back to false.
    OutlinedButton(onclick@ {
    showPasswordDialogState.value = true
    }, modifier = Modifier.fillMaxWidth(), content = { Text("Change password") })
  }
}
