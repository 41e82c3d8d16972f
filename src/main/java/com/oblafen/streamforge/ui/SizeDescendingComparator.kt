/*
 * Sorts streams by sizeBytes, largest first, by handing compareValues the right stream first.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.stremio.StremioStream

class SizeDescendingComparator : Comparator<StremioStream> {
    override fun compare(left: StremioStream, right: StremioStream) =
        compareValues(right.sizeBytes, left.sizeBytes)
}
