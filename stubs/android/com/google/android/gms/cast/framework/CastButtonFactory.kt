// Stand-in for the Cast framework (com.google.android.gms.cast.framework.CastButtonFactory): gives a route button the
// Cast routes' selector, so its chooser lists the pretend receiver device, the only device in range; choosing it
// connects to it.
package com.google.android.gms.cast.framework

import android.content.Context
import androidx.mediarouter.app.MediaRouteButton

object CastButtonFactory {
    @JvmStatic
    fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) {
        button.routeSelector = CastContext.getSharedInstance(context).mergedSelector
    }
}
