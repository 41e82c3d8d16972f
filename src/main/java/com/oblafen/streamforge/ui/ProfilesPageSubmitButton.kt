/*
 * Draws the profile form's full-width submit button. It signs in or registers depending on the
 * current mode, using the email, password, display name and mode states that the other fields
 * write. The button is disabled while the account state reports loading. A click launches the
 * request on the supplied coroutine scope instead of running it during composition.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfilesPageSubmitButton(
    val accountState: AccountState,
    val scope: CoroutineScope,
    val accounts: AccountManager,
    val email: MutableState<String>,
    val password: MutableState<String>,
    val mode: MutableState<AccountMode>,
    val displayName: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Enabled only with a non-blank email, a password of at least 8 characters, a non-blank
        // display name when not signing in, and no request in flight. For example, a 7-character
        // password keeps the button off in both modes, but signing in with a blank display name is
        // allowed.
        val submitEnabled =
            email.value.isNotBlank() &&
                password.value.length >= 8 &&
                (
                    mode.value ==
                        AccountMode.SIGN_IN ||
                        displayName.value.isNotBlank()
                ) &&
                !accountState.loading

        Button(
            onClick = {
                scope.launch {
                    // The mode is read when the coroutine runs, not when the button was drawn.
                    if (mode.value == AccountMode.SIGN_IN) {
                        accounts.login(
                            email.value,
                            password.value,
                        )
                    } else {
                        accounts.register(
                            email.value,
                            password.value,
                            displayName.value,
                        )
                    }
                }
            },
            enabled = submitEnabled,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                if (mode.value ==
                    AccountMode.SIGN_IN
                ) {
                    "Sign in"
                } else {
                    "Create account"
                },
            )
        }
    }
}
