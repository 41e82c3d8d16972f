/*
 * Renders one row of a lazy social list by taking the profile summary at the given index, building
 * an OpenProfileAction bound to it and to the shared selection and error states, and passing that
 * action to SocialConnectionCard.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialProfileDetails
import com.oblafen.streamforge.social.SocialProfileSummary
import kotlinx.coroutines.CoroutineScope

class SocialPageItemContent(
    private val items: List<SocialProfileSummary>,
    private val scope: CoroutineScope,
    private val client: SocialClient,
    private val profileId: String,
    private val selectedProfile: MutableState<SocialProfileDetails?>,
    private val actionError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
            val item = items.get(index)
            // The action is rebuilt only when scope, client, profileId or the item changes;
            // selectedProfile and actionError are not keys, so swapping in new state objects alone
            // keeps the old action.
            val it = remember(scope, client, profileId, item) {
                OpenProfileAction(
                    item,
                    scope,
                    client,
                    profileId,
                    selectedProfile,
                    actionError
                )
            }
            SocialConnectionCard(item, it)
    }
}
