/*
 * Groups saved titles into a named collection with sort mode, cloud sharing data and access level,
 * and derives keys, edit rights and share state from those fields.
 */
package com.oblafen.streamforge.library

data class TitleCollection(
    val id: String,
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
    val items: List<SavedTitle> = emptyList(),
    val sortMode: CollectionSortMode = CollectionSortMode.MANUAL,
    val cloudId: String? = null,
    val access: CollectionAccess = CollectionAccess.OWNER,
    val ownerProfileId: String? = null,
    val ownerName: String? = null,
    val cloudRevision: Long = 0L,
    val dirty: Boolean = false,
    val colorIndex: Int? = null
) {
    /**
     * Keys join type and id, as "movie:tt1"; a repeated pair appears once, in first-seen order.
     */
    val itemKeys: List<String>
        get() = items.map { "${it.type}:${it.id}" }.distinct()

    val canEdit: Boolean
        get() = access != CollectionAccess.VIEWER

    val isIncomingShare: Boolean
        get() = access == CollectionAccess.VIEWER || access == CollectionAccess.COLLABORATOR

    /**
     * A blank cloudId counts as unshared, like null.
     */
    val isShared: Boolean
        get() = !cloudId.isNullOrBlank()
}
