/*
 * Renders a list item that explains passkey sign-in, offers a button to create a passkey, and
 * shows the latest result below it. A click launches startPasskeyCreation in the supplied scope,
 * which clears and then fills the shared notice state. This composable reads that same state, so
 * the message appears once creation finishes. The button is disabled while there is no host
 * activity or while the account state is loading.
 */
package com.oblafen.streamforge.ui

import android.app.Activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.auth.PasskeyClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PasskeyButtonItem(
    private val activity: Activity?,
    private val accountState: AccountState,
    private val scope: CoroutineScope,
    private val accounts: AccountManager,
    private val passkeyClient: PasskeyClient,
    private val passkeyNoticeState: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
      Text("Passkeys", fontWeight = FontWeight.Black)
      Text(
        "Use your fingerprint, face unlock, PIN, or screen lock to sign in without typing your password.",
        color = MaterialTheme.colorScheme.onSurfaceVariant
      )
      OutlinedButton(onClick = {
        // The passkey prompt needs a host activity
        if (activity == null) return@OutlinedButton
        scope.launch {
          startPasskeyCreation(accounts, passkeyClient, activity, passkeyNoticeState)
        }
      }, modifier = Modifier.fillMaxWidth(), enabled = activity != null && !accountState.loading, content = { Text("Create a passkey") })
      val notice = passkeyNoticeState.value
      if (notice != null) {
        // Only the exact text "Passkey created" is drawn in the accent colour; every other
        // message, including the missing-session prompt, uses the muted colour.
        Text(notice, color = if (notice == "Passkey created") Accent else MaterialTheme.colorScheme.onSurfaceVariant)
      }
    }
  }
}
