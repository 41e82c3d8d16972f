/*
 * Shows a Logout button styled with tvButtonColors that hands its click straight to the caller's
 * onLogout callback.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.LogoutButtonItem(
    onLogout: () -> Unit,
) {
    Button(
        onClick = onLogout,
        colors = tvButtonColors,
    ) { Text("Logout") }
}
