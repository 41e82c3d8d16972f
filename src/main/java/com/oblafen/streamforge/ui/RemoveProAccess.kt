/*
 * Revokes Pro for one account, reports the result in the shared message and then reloads the
 * entitlement and account data.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.pro.ProAccountRow
import kotlinx.coroutines.CoroutineScope

internal suspend fun removeProAccess(
    app: StreamForgeApp,
    row: ProAccountRow,
    featureDraft: MutableState<Map<String, Boolean>>,
    adminMessage: MutableState<String?>,
    adminBusy: MutableState<Boolean>,
    isOwner: Boolean,
    scope: CoroutineScope,
    adminAccounts: MutableState<List<ProAccountRow>>,
) {
    // The features sent are the current featureDraft map, not values read from this row.
    val result =
        app.proEntitlements.adminSetEntitlements(
            email = row.email,
            proEnabled = false,
            features = featureDraft.value,
        )
    // Shows the error text from the result when it has one, and otherwise a confirmation naming
    // the account.
    adminMessage.value = result.error ?: "Removed Pro from ${row.label()}"
    // Busy is cleared before the refresh calls, so buttons re-enable while both refreshes are
    // still running.
    adminBusy.value = false
    app.proEntitlements.refreshFromServer()
    refreshAdminAccounts(isOwner, scope, app, adminAccounts, adminMessage)
}
