/*
 * Logs out of the account manager, then signs out of the library bridge; if logout throws, the
 * bridge sign-out never runs.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.library.LibraryAccountBridge

internal suspend fun signOutAccount(accounts: AccountManager, accountBridge: LibraryAccountBridge) {
  accounts.logout()
  accountBridge.signOut()
}
