/*
 * Suspending wrapper that signs out through the account manager, so callers need a coroutine.
 */
package com.oblafen.streamforge.tv

import com.oblafen.streamforge.auth.AccountManager

suspend fun logoutAccount(accountManager: AccountManager) {
    accountManager.logout()
}
