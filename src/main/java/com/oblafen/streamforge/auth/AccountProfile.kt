package com.oblafen.streamforge.auth

/** One profile of the signed-in account; hasPin tells whether switching to it asks for a PIN. */
data class AccountProfile(
    val id: String,
    val name: String,
    val hasPin: Boolean = false,
)
