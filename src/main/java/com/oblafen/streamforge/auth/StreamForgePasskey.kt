package com.oblafen.streamforge.auth

/** A passkey registered for the account, as listed by the passkey server. */
data class StreamForgePasskey(
    val id: String,
    val deviceType: String? = null,
    val backedUp: Boolean = false,
    val createdAt: String? = null,
    val lastUsedAt: String? = null,
)
