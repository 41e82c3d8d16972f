/*
 * Lays out the people dialog's actions full width with 8 dp gaps. The caller supplies onInvite and
 * onDismiss. The two invite buttons differ only in the Boolean they pass to onInvite.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Button column of the people dialog; invite actions are shown to the owner only.
internal class CollectionPeopleDialogContent(
    private val isOwner: Boolean,
    private val onInvite: (Boolean) -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
                // Non-owners see only the Close button.
                if (isOwner) {
                    // The filled accent button with white text calls onInvite(true).
                    Button(
                        onClick = { onInvite(true) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CollectionAccent,
                            contentColor = Color.White,
                        ),
                    ) { Text("Invite Jordan members") }
                    // The outlined invite button calls onInvite(false), so the callback must
                    // branch on that flag.
                    OutlinedButton(onClick = { onInvite(false) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Invite Riley members")
                    }
                }
                // Close is shown whatever isOwner is, so every user can dismiss the dialog.
                OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text("Close")
                }
        }
    }
}
