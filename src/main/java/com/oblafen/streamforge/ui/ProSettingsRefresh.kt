/*
 * Reloads Pro entitlements from the server by delegating directly, with no extra handling.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.StreamForgeApp

internal suspend fun refreshProEntitlements(app: StreamForgeApp) {
    app.proEntitlements.refreshFromServer()
}
