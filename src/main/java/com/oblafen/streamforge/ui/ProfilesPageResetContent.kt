/*
 * Renders the confirm button of the two-step password-reset dialog and runs whichever step the
 * resetCodeSent flag selects. The button's label and its enabled rule follow the same flag. Inputs
 * and results pass through MutableState holders shared with the rest of the dialog, so a
 * successful confirm both closes the dialog and fills the sign-in form.
 */
package com.oblafen.streamforge.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfilesPageResetContent(
    private val scope: CoroutineScope,
    private val accounts: AccountManager,
    private val accountState: AccountState,
    private val resetCodeSent: MutableState<Boolean>,
    private val resetEmail: MutableState<String>,
    private val resetCode: MutableState<String>,
    private val resetNewPassword: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val resetConfirmPassword: MutableState<String>,
    private val showResetDialog: MutableState<Boolean>,
    private val resetNotice: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
            // The lambda is keyed only on scope and accounts, but it reads the state values when
            // the coroutine runs, so it sends the latest field contents.
            val `function` = remember(scope, accounts) {
                    {
                        // Two steps: first request a code, then confirm it with the new password.
                        this.scope.launch {
                            if (resetCodeSent.value) {
                                // On a false result nothing is changed, so the dialog stays open
                                // with its fields kept.
                                if (accounts.confirmPasswordReset(
                                        email = resetEmail.value,
                                        code = resetCode.value,
                                        newPassword = resetNewPassword.value,
                                    )
                                ) {
                                    // The trimmed reset address goes into the sign-in email field,
                                    // and every password and code field is cleared before the
                                    // dialog closes.
                                    email.value = resetEmail.value.trim()
                                    password.value = ""
                                    resetCode.value = ""
                                    resetNewPassword.value = ""
                                    resetConfirmPassword.value = ""
                                    resetCodeSent.value = false
                                    showResetDialog.value = false
                                    resetNotice.value = "Password reset. Sign in with your new password."
                                }
                            } else {
                                // Only a true result moves the dialog to the confirm step; a false
                                // one leaves the button on "Send code".
                                if (accounts.requestPasswordReset(resetEmail.value)) {
                                    resetCodeSent.value = true
                                }
                            }
                        }
                        // The lambda ends in Unit so that it fits Button's () -> Unit onClick
                        // instead of returning the launched Job.
                        Unit
                    }
            }
            Button(
                `function`,
                enabled = if (!resetCodeSent.value) {
                    resetEmail.value.isNotBlank() &&
                        !accountState.loading
                } else {
                    // For example, code "123456" with "abcdefgh" typed in both password fields
                    // enables the button; a five-digit code or a seven-character password keeps it
                    // disabled.
                    resetCode.value.length == 6 &&
                        resetNewPassword.value.length >= 8 &&
                        resetNewPassword.value == resetConfirmPassword.value &&
                        !accountState.loading
                },
            ) {
                            Text(
                                if (resetCodeSent.value) "Reset password" else "Send code",
                            )
            }
    }
}
