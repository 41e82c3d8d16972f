/*
 * Draws the heading of the Pro accounts list and, when needed, an empty-state note below it; the
 * LazyItemScope and index it receives are not used.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.oblafen.streamforge.pro.ProAccountRow

internal class ProAccountsHeader(
    private val adminAccounts: MutableState<List<ProAccountRow>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
                Text("Pro accounts", fontWeight = FontWeight.Bold)
            // Shown only when no listed account has Pro enabled.
            if (adminAccounts.value.none { it.proEnabled == true }) {
                // Because the check is proEnabled == true, a null flag counts as not enabled, and
                // an empty list also shows this note.
                Text("No Pro accounts yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
    }
}
