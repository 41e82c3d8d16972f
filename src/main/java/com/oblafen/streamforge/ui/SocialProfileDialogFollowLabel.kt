/*
 * Labels the follow button "Unfollow" when the profile is already followed and "Follow" otherwise.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.oblafen.streamforge.social.SocialProfileDetails

@Composable
internal fun RowScope.SocialProfileDialogFollowLabel(details: SocialProfileDetails) {
    Text(if (details.profile.following) "Unfollow" else "Follow")
}
