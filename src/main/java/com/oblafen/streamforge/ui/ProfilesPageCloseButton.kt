/*
 * Shows the Cancel button of the password-reset dialog. A click hides the dialog and clears the
 * code-sent flag, so reopening the dialog starts again at the send-code step.
 */
package com.oblafen.streamforge.ui

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblafen.streamforge.auth.AccountState

internal class ProfilesPageCloseButton(
    private val accountState: AccountState,
    private val showResetDialog: MutableState<Boolean>,
    private val resetCodeSent: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
            val `function` = remember {
                    {
                        showResetDialog.value = false
                        resetCodeSent.value = false
                    }
            }
            // The button is disabled while an account call is loading, so the dialog can't be
            // dismissed in the middle of a request.
            TextButton(
                onClick = `function`,
                enabled = !accountState.loading,
                content = { Text("Cancel") },
            )
    }
}
