// Stand-in for the Cast framework (com.google.android.gms.cast.framework.OptionsProvider): the app's Cast settings,
// named in the manifest meta-data.
package com.google.android.gms.cast.framework

import android.content.Context

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}
