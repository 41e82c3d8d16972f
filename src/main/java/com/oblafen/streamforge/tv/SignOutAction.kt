package com.oblafen.streamforge.tv

import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.library.LibraryAccountBridge

private class SignOutAction(
    private val accountManager: AccountManager,
    private val accountBridge: LibraryAccountBridge
) {
    // Logs out of the account first, then detaches the library from it.
    suspend operator fun invoke() {
        // The calls run in order, so if logout throws, accountBridge.signOut is never reached.
        accountManager.logout()
        accountBridge.signOut()
    }
}

/** The account action of TV Settings: signs out, back to the QR sign-in, where another account can sign in. */
internal suspend fun accountSettingsAction(accountManager: AccountManager, accountBridge: LibraryAccountBridge) =
    SignOutAction(accountManager, accountBridge)()
