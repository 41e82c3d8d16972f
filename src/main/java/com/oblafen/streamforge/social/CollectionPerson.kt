package com.oblafen.streamforge.social

/** A person attached to a collection (a member or a pending invite). */
data class CollectionPerson(
    val profileId: String,
    val name: String,
    val handle: String? = null,
    val role: String,
    val pending: Boolean = false
)
