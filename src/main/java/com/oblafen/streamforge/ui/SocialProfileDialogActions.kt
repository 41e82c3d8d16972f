/*
 * Lays out two outlined buttons in a row, spaced 8 dp apart. The first asks onFollow for the
 * opposite of the profile's current following flag. The second calls onAddFriend and is disabled
 * once the profile is already a friend. Both labels come from the follow and friend label
 * composables.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.social.SocialProfileDetails

@Composable
internal fun LazyItemScope.SocialProfileDialogActions(
    onFollow: (Boolean) -> Unit,
    details: SocialProfileDetails,
    onAddFriend: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(
            onClick = { onFollow(!details.profile.following) },
        ) {
            SocialProfileDialogFollowLabel(details)
        }
        OutlinedButton(
            onClick = onAddFriend,
            enabled = !details.profile.friend,
        ) {
            SocialProfileDialogFriendLabel(details)
        }
    }
}
