package com.oblafen.streamforge.ui

import com.oblafen.streamforge.StreamForgeApp

private suspend fun refreshProEntitlements(app: StreamForgeApp) {
    app.proEntitlements.refreshFromServer()
}
