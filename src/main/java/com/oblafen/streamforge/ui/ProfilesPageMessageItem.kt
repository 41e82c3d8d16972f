package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

/**
 * Status line in the profiles list. Its color is chosen from the message text itself.
 */
private class ProfilesPageMessageItem(
    private val message: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val dirty = changed
        if ((dirty and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(404986332, dirty, -1, "com.oblafen.streamforge.ui.ProfilesPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StreamForgeScreen.kt:8922)")
            }
            // Any text containing "Signed in", in any case, is drawn in Accent; everything else
            // uses the error color. Rewording a success message can therefore turn it red.
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                color = if (message.contains("Signed in", ignoreCase = true)) Accent else MaterialTheme.colorScheme.error,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
