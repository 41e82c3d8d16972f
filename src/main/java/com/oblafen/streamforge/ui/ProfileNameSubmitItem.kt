/*
 * Renders a full-width "Create profile" button. A click launches CreateProfileCoroutine in the
 * given scope with the account manager, the library bridge and the shared profile-name state, and
 * invokes it at once. The button is enabled only when the name holds a non-whitespace character
 * and no account operation is loading.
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
import com.oblafen.streamforge.library.LibraryAccountBridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.text.isBlank

internal class ProfileNameSubmitItem(
    private val accountState: AccountState,
    private val scope: CoroutineScope,
    private val accounts: AccountManager,
    private val accountBridge: LibraryAccountBridge,
    private val profileNameState: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
    // An empty name or a name of only spaces, such as "   ", counts as blank, so the button stays
    // disabled.
    Button(onclick@ {
    scope.launch { 
        CreateProfileCoroutine(
          accounts,
          accountBridge,
          profileNameState)()
      }
    }, modifier = Modifier.fillMaxWidth(), enabled = !profileNameState.value.isBlank() && !accountState.loading, content = { Text("Create profile") })
  }
}
