// Stand-in for the Cast framework (com.google.android.gms.cast.framework.CastContext): reads the app's OptionsProvider
// from the manifest meta-data and holds the session manager of one pretend receiver device.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager

class CastContext private constructor(
    private val context: Context,
    val castOptions: CastOptions,
) {
    val sessionManager = SessionManager(DEVICE_NAME)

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
