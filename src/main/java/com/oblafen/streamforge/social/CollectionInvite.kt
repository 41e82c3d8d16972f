package com.oblafen.streamforge.social

/** An invite to a shared collection. [collaborate] is true when [mode] is "collaborate". */
data class CollectionInvite(
    val id: String,
    val documentId: String,
    val collectionName: String,
    val mode: String,
    val ownerProfileId: String,
    val ownerName: String,
    val ownerHandle: String? = null,
    val createdAt: String = ""
) {
    /**
     * Exact, case-sensitive match; any other mode, including an empty string, is not collaborate.
     */
    val collaborate: Boolean get() = mode == "collaborate"
}
