/*
 * Turns on Pro for the current account. An owner with a non-blank email gets Pro and every
 * ProFeature granted on the server, followed by a refresh. Anyone else, or a server call that
 * returns an error, gets Pro and each feature set locally instead.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.pro.ProFeature

internal suspend fun enableProForAccount(
    accountState: AccountState,
    isOwner: Boolean,
    app: StreamForgeApp,
) {
    val email = accountState.email?.trim().orEmpty()
    // A null or whitespace-only email trims to blank, so even an owner takes the local path.
    val useServer = isOwner && email.isNotBlank()
    if (useServer) {
        val admin = app.proEntitlements.adminSetEntitlements(
            email = email,
            proEnabled = true,
            features = ProFeature.entries.associate { it.id to true },
        )
        if (admin.error == null) {
            app.proEntitlements.refreshFromServer()
        } else {
            // Server update failed: fall back to enabling everything locally.
            app.proEntitlements.setLocalProEnabled(true)
            ProFeature.entries.forEach { feature ->
                app.proEntitlements.setLocalFeature(feature, true)
            }
        }
    } else {
        app.proEntitlements.setLocalProEnabled(true)
        ProFeature.entries.forEach { feature ->
            app.proEntitlements.setLocalFeature(feature, true)
        }
    }
}
