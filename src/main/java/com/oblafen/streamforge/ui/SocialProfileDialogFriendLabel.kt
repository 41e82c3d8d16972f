/*
 * Labels the friend button "Friends" once the profile is a friend, when the button is also
 * disabled, and "Add friend" otherwise.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.social.SocialProfileDetails

@Composable
internal fun RowScope.SocialProfileDialogFriendLabel(details: SocialProfileDetails) {
    Text(if (details.profile.friend) "Friends" else "Add friend")
}
