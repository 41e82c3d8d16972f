/*
 * Holds one shared collection as the server knows it: its document id, an optional local
 * collection id, titles, revision counter, access level, owner details and an optional color
 * index.
 */
package com.oblafen.streamforge.social

import com.oblafen.streamforge.library.CollectionAccess
import com.oblafen.streamforge.library.SavedTitle

data class SharedCollectionDocument(
    val id: String,
    val localCollectionId: String? = null,
    val name: String,
    val items: List<SavedTitle>,
    val revision: Long,
    val access: CollectionAccess,
    val ownerProfileId: String,
    val ownerName: String,
    val updatedAt: String = "",
    val colorIndex: Int? = null,
)
