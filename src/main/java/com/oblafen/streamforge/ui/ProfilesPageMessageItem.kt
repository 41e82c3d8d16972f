/*
 * Shows one status message as a full-width text row in a lazy list, coloured by its wording.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ProfilesPageMessageItem(
    private val message: String,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
            // Any message that contains "Signed in", in any case, uses Accent; every other
            // message, such as "Sign in failed", gets the theme's error colour.
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                color = if (message.contains("Signed in", ignoreCase = true)) Accent else MaterialTheme.colorScheme.error,
            )
    }
}
