package com.oblafen.streamforge.auth

import android.content.Context
import java.io.IOException

/**
 * Keeps the account session token on this device only, in an app-private preferences file that
 * other apps cannot read. save throws when the token could not be written, so a session is never
 * taken as signed in without a stored token.
 */
class SecureTokenStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): String? = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun save(token: String) {
        if (!prefs.edit().putString(KEY_TOKEN, token).commit()) {
            throw IOException("The session token could not be saved")
        }
    }

    fun clear() {
        prefs.edit().remove(KEY_TOKEN).commit()
    }

    private companion object {
        const val PREFS_NAME = "streamforge_secure_session"
        const val KEY_TOKEN = "session_token"
    }
}
