/*
 * Supplies the Cast framework's options. Sessions target the default media receiver, so no custom
 * receiver application id is needed, and no session providers are added beyond the framework's
 * own.
 */
package com.oblafen.streamforge.cast

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/** Named by the manifest's OPTIONS_PROVIDER_CLASS_NAME meta-data; casts to the default media receiver. */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .build()

    /**
     * Returning null adds no session types other than Cast.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
