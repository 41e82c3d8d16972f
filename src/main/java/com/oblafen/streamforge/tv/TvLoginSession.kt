/*
 * Holds the code, approval URL and poll URL returned when sign-in starts.
 */
package com.oblafen.streamforge.tv

data class TvLoginSession(
    val code: String,
    val approveUrl: String,
    val pollUrl: String
)
