/*
 * A click handler that starts sharing a collection as view only by writing two Compose states.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.library.TitleCollection

internal class ShareAsViewOnlyAction(
    private val collection: TitleCollection,
    private val shareCollaborate: MutableState<Boolean>,
    private val sharing: MutableState<TitleCollection?>,
) : () -> Unit {
    override fun invoke() {
        // The mode is reset to false on every call, so an earlier collaborate choice does not
        // carry over to this share.
        shareCollaborate.value = false
        sharing.value = collection
    }
}
