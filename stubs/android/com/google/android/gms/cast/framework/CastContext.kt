// Stand-in for the Cast framework (com.google.android.gms.cast.framework.CastContext): reads the app's OptionsProvider
// from the manifest meta-data and holds the session manager of one pretend receiver device, which it publishes to
// MediaRouter as a Cast route (as Google Play services does), so that route buttons list it.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

class CastContext private constructor(
    private val context: Context,
    val castOptions: CastOptions,
) {
    val sessionManager = SessionManager(DEVICE_NAME)

    /** The Cast routes for the receiver app the options name. */
    val mergedSelector: MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST/${castOptions.receiverApplicationId}")
        .build()

    init {
        val router = MediaRouter.getInstance(context)
        router.addProvider(PretendReceiverRouteProvider(context, DEVICE_NAME, mergedSelector.controlCategories, sessionManager))
        // The route is left when the session ends, so the next tap on a route button offers the device again.
        sessionManager.onSessionGone = { router.unselect(MediaRouter.UNSELECT_REASON_STOPPED) }
    }

    companion object {
        private const val OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private const val DEVICE_NAME = "Pretend Cast receiver"
        private var shared: CastContext? = null

        /** One instance per application. */
        @JvmStatic
        @Synchronized
        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            shared?.takeIf { it.context === app }?.let { return it }
            val metaData = app.packageManager
                .getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
            val providerName = metaData?.getString(OPTIONS_PROVIDER_KEY)
                ?: throw IllegalStateException("The manifest has no $OPTIONS_PROVIDER_KEY meta-data")
            val provider = Class.forName(providerName).getDeclaredConstructor().newInstance() as OptionsProvider
            return CastContext(app, provider.getCastOptions(app)).also { shared = it }
        }
    }
}
