/*
 * Composable that binds a single-line outlined text field to the shared profile name state. Every
 * edit is written back, so the create handler reads the latest text and can clear the field.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Single-line input for the name of a new profile.
internal class ProfileNameField(private val profileName: MutableState<String>) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    OutlinedTextField(value = profileName.value, onValueChange = { profileName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(text = "Profile name") }, singleLine = true)
  }
}
