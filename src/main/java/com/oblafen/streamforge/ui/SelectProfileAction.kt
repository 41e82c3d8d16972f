package com.oblafen.streamforge.ui

import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountProfile
import com.oblafen.streamforge.library.LibraryAccountBridge

// Makes the profile active in both the account manager and the library.
internal class SelectProfileAction(private val accounts: AccountManager, private val profile: AccountProfile, private val accountBridge: LibraryAccountBridge) : Function0<Unit> {
  override fun invoke() {
    // Both the account manager and the library are given the same profile id, so each marks the
    // same profile active.
    accounts.selectProfile(profileId = profile.id)
    accountBridge.selectProfile(profileId = profile.id)
  }
}
