/*
 * Supplies RowScope content, such as a button's body, that shows the given label as plain text.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TvSettingsButtonLabel(val label: String) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(label)
    }
}
