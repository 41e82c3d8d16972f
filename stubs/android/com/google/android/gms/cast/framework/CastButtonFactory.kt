// Stand-in for the Cast framework (com.google.android.gms.cast.framework.CastButtonFactory): wires a route button to
// the pretend receiver device, the only device in range, so a tap connects to it.
package com.google.android.gms.cast.framework

import android.content.Context
import androidx.mediarouter.app.MediaRouteButton

object CastButtonFactory {
    @JvmStatic
    fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) {
        val sessionManager = CastContext.getSharedInstance(context).sessionManager
        button.setOnClickListener { sessionManager.startSession() }
    }
}
