/*
 * Selects between the sign-in and create-account flows; exactly two modes exist.
 */
package com.oblafen.streamforge.ui

internal enum class AccountMode {
    SIGN_IN,
    CREATE_ACCOUNT
}
