package com.oblafen.streamforge.auth

/**
 * The outcome of a passkey call, with a message to show. Only a successful sign-in carries
 * sessionJson, the account server's session reply.
 */
data class PasskeyActionResult(
    val success: Boolean,
    val message: String,
    val sessionJson: String? = null,
)
