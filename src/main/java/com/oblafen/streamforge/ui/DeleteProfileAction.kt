/*
 * Click handler that launches a coroutine in the given scope to delete one profile, so invoke
 * returns at once. The library bridge is synced only when the delete reports success.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountProfile
import com.oblafen.streamforge.library.LibraryAccountBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Deletes the profile and, on success, pushes the new profile list to the library.
internal class DeleteProfileAction(private val scope: CoroutineScope, private val accounts: AccountManager, private val profile: AccountProfile, private val accountBridge: LibraryAccountBridge) : Function0<Unit> {
  override fun invoke() {
    // Launching here lets this plain Function0 serve as an onClick callback.
    scope.launch {
      val removed = accounts.deleteProfile(profileId = profile.id)
      if (removed) {
        // State is read after the delete returns. The sync needs both the account id and the
        // display name to be non-null; otherwise the library is left untouched.
        val state = accounts.state.value
        val accountId = state.accountId
        val displayName = state.displayName
        if (accountId != null && displayName != null) {
          accountBridge.syncProfiles(accountId = accountId, displayName = displayName, profiles = state.profiles, activeProfileId = state.activeProfileId)
        }
      }
    }
  }
}
