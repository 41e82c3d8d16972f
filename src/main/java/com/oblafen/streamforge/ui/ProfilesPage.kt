package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.library.LibraryAccountBridge
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState

// Placeholder: the profiles and account page comes with its own issue.
@Composable
internal fun ProfilesPage(
    modifier: Modifier,
    library: LibraryManager,
    libraryState: LibraryState,
    accounts: AccountManager,
    accountState: AccountState,
    bridge: LibraryAccountBridge,
) {
    Box(modifier, contentAlignment = Alignment.Center) { Text("Profiles") }
}
