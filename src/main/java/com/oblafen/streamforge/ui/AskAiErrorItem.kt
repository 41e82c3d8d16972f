package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shows the request error in the theme's error colour.
@Composable
internal fun LazyItemScope.AskAiErrorItem(message: String) {
            // The message is shown verbatim, with no truncation or line limit.
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
            )
}
