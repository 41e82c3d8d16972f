// Stand-in for the Cast framework's route publishing (Google Play services' Cast MediaRouteProvider): one route, the
// pretend receiver device, under the Cast categories; selecting it in a route chooser starts the session with it.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.IntentFilter
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter

internal class PretendReceiverRouteProvider(
    context: Context,
    deviceName: String,
    categories: List<String>,
    private val sessionManager: SessionManager,
) : MediaRouteProvider(context) {
    init {
        descriptor = MediaRouteProviderDescriptor.Builder()
            .addRoute(
                MediaRouteDescriptor.Builder(ROUTE_ID, deviceName)
                    .addControlFilter(IntentFilter().apply { categories.forEach(::addCategory) })
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                    .setEnabled(true)
                    .build(),
            )
            .build()
    }

    override fun onCreateRouteController(routeId: String): RouteController = object : RouteController() {
        override fun onSelect() = sessionManager.startSession()
    }

    private companion object {
        const val ROUTE_ID = "pretend-cast-receiver"
    }
}
