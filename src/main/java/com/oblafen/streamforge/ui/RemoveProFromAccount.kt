/*
 * Clears Pro for the account named in adminLookup using the current feature draft, then reports
 * the error or a success message in adminMessage, clears adminBusy, and reloads entitlements and
 * the admin account list.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.pro.ProAccountRow
import kotlinx.coroutines.CoroutineScope

internal suspend fun removeProFromAccount(
    app: StreamForgeApp,
    adminLookup: MutableState<String>,
    featureDraft: MutableState<Map<String, Boolean>>,
    adminMessage: MutableState<String?>,
    adminBusy: MutableState<Boolean>,
    isOwner: Boolean,
    scope: CoroutineScope,
    adminAccounts: MutableState<List<ProAccountRow>>,
) {
    // The false argument turns Pro off; the lookup is sent untrimmed, while only the success
    // message below trims it.
    val result = app.proEntitlements.adminSetEntitlements(
        adminLookup.value,
        false,
        featureDraft.value,
    )
    // Fall back from display name to e-mail to the typed lookup when naming the account
    adminMessage.value =
        result.error ?: "Removed Pro from ${result.displayName ?: result.email ?: adminLookup.value.trim()}"
    adminBusy.value = false
    app.proEntitlements.refreshFromServer()
    refreshAdminAccounts(isOwner, scope, app, adminAccounts, adminMessage)
}
