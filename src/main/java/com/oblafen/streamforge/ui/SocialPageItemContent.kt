package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var changed = changed
        sourceInformation(
            composer,
            "C152@7074L22:LazyDsl.kt#428nma"
        )
        // Skip the item when neither the item scope nor the index changed.
        if ((changed and 6) == 0) {
            // The item scope uses the lowest flag bits: 4 marks it changed and 2 unchanged. The
            // composer is asked only when the caller left these bits unset.
            changed = changed or (if (composer.changed(itemScope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            // The index uses the next bit pair in the same way: 32 marks it changed and 16
            // unchanged.
            changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        if ((changed and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Throws if index is outside items.
            val item = items.get(index)
            composer.startReplaceGroup(-1658002544)
            composer.startReplaceGroup(85064278)
            // This uses the non-short-circuit or, so every changed call runs each time and the
            // composer's stored slots stay in step.
            val invalid = composer.changedInstance(scope) or composer.changedInstance(client)
                .or(composer.changed(profileId))
                .or(composer.changed(item))
            var it: Any?
            it = composer.rememberedValue()
            // The action is rebuilt on first composition or when scope, client, profileId or item
            // differ. Changes to selectedProfile or actionError alone do not rebuild it.
            if (invalid || it === Composer.Empty) {
                it = SocialConnectAction(
                    item,
                    scope,
                    client,
                    profileId,
                    selectedProfile,
                    actionError
                )
                composer.updateRememberedValue(it)
            }
            composer.endReplaceGroup()
            SocialConnectionCard(item, it as Function0<Unit>, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
