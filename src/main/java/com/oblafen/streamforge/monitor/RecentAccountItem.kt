/*
 * Supplies the body of each lazy list item. It reads the Compose change flags for the scope and
 * index, and skips when the composer allows it. Otherwise it draws the account at that index as a
 * card, wrapped in trace events when tracing is on.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Renders the lazy list item at the given index as a recent account card. */
class RecentAccountItem(
    private val items: List<Any?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int): Unit {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Compose change flags: bits for the scope and index parameters are filled in when not yet known
        var dirty = changed
        // When the scope's bits are unset, the composer is asked: 4 marks it changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(lazyItemScope)) 4 else 2) or changed
        }
        // Likewise for the index: 32 means changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Throws if the element is not a UserDashboardAccount.
            val account = items[index] as UserDashboardAccount
            // Must pair with endReplaceGroup so that composer groups stay balanced.
            composer.startReplaceGroup(580561906)
            RecentAccountCard(account, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
