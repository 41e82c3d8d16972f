/*
 * A click handler that starts sharing a collection with editing rights by writing two Compose
 * states.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.library.TitleCollection

internal class ShareAsCollaborateAction(
    private val collection: TitleCollection,
    private val shareCollaborate: MutableState<Boolean>,
    private val sharing: MutableState<TitleCollection?>,
) : () -> Unit {
    override fun invoke() {
        // Both writes happen in one call, so the collaborate mode and the target collection reach
        // the next recomposition together.
        shareCollaborate.value = true
        sharing.value = collection
    }
}
