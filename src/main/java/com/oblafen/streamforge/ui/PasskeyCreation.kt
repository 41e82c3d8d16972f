/*
 * Runs passkey creation and publishes its outcome as a notice. The notice is cleared first, then
 * set to a sign-in prompt when no session token exists, or otherwise to the passkey client's
 * message.
 */
package com.oblafen.streamforge.ui

import android.app.Activity

import androidx.compose.runtime.MutableState

import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.PasskeyClient

internal suspend fun startPasskeyCreation(
  accounts: AccountManager, passkeyClient: PasskeyClient, host: Activity, passkeyNotice: MutableState<String?>
) {
    passkeyNotice.value = null
  val sessionToken = accounts.sessionTokenForPasskeys()
  val message =
    if (sessionToken == null) "Your Cinemize session is unavailable. Sign in again first." else passkeyClient.createPasskey(host, sessionToken).message
    passkeyNotice.value = message
}
