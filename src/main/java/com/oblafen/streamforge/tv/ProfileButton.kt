/*
 * Renders one profile button for each list index. The profile at that index is looked up, and a
 * click calls selectProfile on the library manager with that profile's id. The label is drawn by
 * ProfileButtonLabel, which also receives the account state.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.auth.AccountProfile
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState

class ProfileButton(
    private val items: List<AccountProfile>,
    private val libraryManager: LibraryManager,
    private val account: State<LibraryState>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val profile = items[index]
        // The button spans 0.65 of the available width rather than the full row.
        Button(
            onClick = { libraryManager.selectProfile(profile.id) },
            modifier = Modifier.fillMaxWidth(0.65f),
        ) {
            ProfileButtonLabel(profile, account)
        }
    }
}
