/*
 * Adapts a mixed list to the lazy-list item signature. Each call casts the entry at the index to a
 * CollectionInvite and wraps CollectionInviteContent in a CollectionPanel card. The stored
 * coroutine scope, sync, profile id, context, social client and invites state are passed straight
 * through unchanged.
 */
package com.oblafen.streamforge.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.social.CollectionInvite
import com.oblafen.streamforge.social.CollectionShareSync
import com.oblafen.streamforge.social.SocialClient
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one collection invite as a card for a lazy list row.
 */
internal class CollectionInviteItem(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val sync: CollectionShareSync,
    private val profileId: String,
    private val context: Context,
    private val socialClient: SocialClient,
    private val invites: MutableState<List<CollectionInvite>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item in items must be a CollectionInvite, or this cast throws.
        val invite: CollectionInvite = items[index] as CollectionInvite
        Card(
            colors = CardDefaults.cardColors(
                containerColor = CollectionPanel,
            ),
        ) { CollectionInviteContent(invite, this@CollectionInviteItem.scope, sync, profileId, context, socialClient, invites) }
    }
}
