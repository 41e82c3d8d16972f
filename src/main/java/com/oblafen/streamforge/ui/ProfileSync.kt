package com.oblafen.streamforge.ui

import com.oblafen.streamforge.library.AccountLibrarySync

// Any failure of the sync is swallowed.
internal suspend fun syncProfile(
    sync: AccountLibrarySync,
    profileId: String
) {
    // runCatching also catches CancellationException, so cancellation does not propagate from
    // here.
    runCatching {
        sync.sync(profileId)
    }
}
