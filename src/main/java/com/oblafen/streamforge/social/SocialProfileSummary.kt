/*
 * Holds a profile's id, name and handle plus four relationship flags, each false unless given.
 */
package com.oblafen.streamforge.social

data class SocialProfileSummary(
    val id: String,
    val name: String,
    val handle: String,
    val following: Boolean = false,
    val friend: Boolean = false,
    val requestSent: Boolean = false,
    val requestReceived: Boolean = false
)
