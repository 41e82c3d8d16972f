/*
 * Wraps the given client's clearSelection call as a no-argument function value.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioClient

internal data class ClearSelectionReference(val receiver: StremioClient) : () -> Unit {
    override fun invoke() {
        receiver.clearSelection()
    }
}
