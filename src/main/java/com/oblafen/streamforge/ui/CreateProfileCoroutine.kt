/*
 * Suspending handler that asks the account manager to create a profile from the shared name text.
 * Only on success does it read the manager's current state, forward its profiles to the library
 * bridge and clear the text.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.library.LibraryAccountBridge

// Creates a profile from the entered name, syncs the library and clears the input on success.
internal class CreateProfileCoroutine(private val accounts: AccountManager, private val accountBridge: LibraryAccountBridge, private val profileName: MutableState<String>) {
  suspend operator fun invoke() {
    val created = accounts.createProfile(name = profileName.value)
    if (created) {
      val state = accounts.state.value
      val accountId = state.accountId
      val displayName = state.displayName
      // The sync is skipped while the account id or display name is null, but the input is still
      // cleared.
      if (accountId != null && displayName != null) {
        accountBridge.syncProfiles(accountId = accountId, displayName = displayName, profiles = state.profiles, activeProfileId = state.activeProfileId)
      }
      profileName.value = ""
    }
  }
}
