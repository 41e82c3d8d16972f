/*
 * Runs a passkey sign-in from the given activity and passes any session payload to the account
 * manager. Failures are reported through a nullable notice state.
 */
package com.oblafen.streamforge.ui

import android.app.Activity

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.PasskeyClient

internal suspend fun profilesPagePasskeySignIn(
    passkeyClient: PasskeyClient,
    host: Activity,
    accounts: AccountManager,
    passkeyNotice: MutableState<String?>,
) {
    passkeyNotice.value = null
    val result = passkeyClient.signIn(host)
    // A null session payload counts as a failure even if success is true. In that case the
    // result's own message becomes the notice.
    val tokens = result.takeIf { it.success }?.sessionJson

    if (tokens != null) {
        val applied = accounts.acceptPasskeySession(tokens)

        if (!applied) {
            passkeyNotice.value = "The passkey was accepted but the account response was invalid"
        }
    } else {
        passkeyNotice.value = result.message
    }
}
