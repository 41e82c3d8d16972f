/*
 * Renders one account profile row of a lazy list by its index. It reads the profile from items and
 * marks it active when its id equals the active profile id held in accountState. It then wraps a
 * ProfileRowContent in a Panel-colored Card. The account manager, bridge, state and coroutine
 * scope are handed to that row unchanged.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable

import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountProfile
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.library.LibraryAccountBridge

import kotlinx.coroutines.CoroutineScope

class ProfileItemContent(
    private val items: List<AccountProfile>,
    private val accountState: AccountState,
    private val accounts: AccountManager,
    private val accountBridge: LibraryAccountBridge,
    private val coroutineScope: CoroutineScope,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val profile: AccountProfile
        val active: Boolean

        profile = items[index]
        active = profile.id == accountState.activeProfileId
        Card(
            colors = CardDefaults.cardColors(containerColor = Panel)
        ) {
            // The row content is built first and then invoked with the Card's content scope as its
            // receiver.
            ProfileRowContent(
                profile = profile,
                active = active,
                accounts = accounts,
                accountBridge = accountBridge,
                accountState = accountState,
                scope = coroutineScope,
            )(this)
        }
    }
}
