package com.oblafen.streamforge.social

/** Members and pending invites of a shared collection. */
data class CollectionPeople(
    val members: List<CollectionPerson> = emptyList(),
    val pending: List<CollectionPerson> = emptyList()
)
