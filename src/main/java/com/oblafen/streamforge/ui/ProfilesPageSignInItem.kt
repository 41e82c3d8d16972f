/*
 * Renders a full-width lazy-list row holding the passkey sign-in button. A click launches
 * profilesPagePasskeySignIn in the given coroutine scope with the host activity, the account
 * manager and the passkey notice holder. The button is enabled only when an activity is present
 * and no account call is loading.
 */
package com.oblafen.streamforge.ui

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.auth.PasskeyClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfilesPageSignInItem(
    private val activity: Activity?,
    private val accountState: AccountState,
    private val scope: CoroutineScope,
    private val accounts: AccountManager,
    private val passkeyClient: PasskeyClient,
    private val passkeyNotice: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
            // The enabled rule checks the same null activity that onClick guards against, so the
            // disabled look matches the click doing nothing.
            OutlinedButton(
                onClick = {
                    // Passkey sign-in needs a host activity; without one the click does nothing.
                    activity?.let { activity ->
                        scope.launch {
                            // On success the session goes to accounts.acceptPasskeySession. On
                            // failure the result's message becomes the notice.
                            profilesPagePasskeySignIn(passkeyClient, activity, accounts, passkeyNotice)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = activity != null && !accountState.loading,
                content = { Text("Sign in with a passkey") },
            )
    }
}
