/*
 * Decides which synced library entries (likes, favorites, continue watching) are imported or
 * shown, using tombstones that record when an entry was removed. Tombstones are added with
 * addTombstone, lifted with clearTombstones and checked by isTombstoned, which hides an item
 * unless it was saved after the newest matching removal. The shouldImport and visible helpers
 * apply that check per category, and dropTombstonesBeatenBy discards tombstones once a later save
 * exists. Every function returns a new value instead of changing its input, so callers must store
 * the result.
 */
package com.oblafen.streamforge.library

object LibrarySyncPolicy {
    const val LIKE = "like"
    const val FAVORITE = "favorite"
    const val CONTINUE_WATCHING = "continue_watching"
    const val SNAPSHOT_CURRENTLY_WATCHING = "currently_watching"

    fun titleKey(type: String, id: String): String = "$type:$id"

    /**
     * Continue-watching is renamed to the snapshot's currently-watching category; every other
     * category passes through unchanged.
     */
    fun snapshotCategory(category: String): String =
        if (category == CONTINUE_WATCHING) SNAPSHOT_CURRENTLY_WATCHING else category

    // A video-scoped removal also records a title-wide tombstone; newest per key wins, capped at 500.
    fun addTombstone(
        existing: List<LibraryTombstone>,
        category: String,
        type: String,
        id: String,
        videoId: String? = null,
        removedAt: Long = System.currentTimeMillis(),
    ): List<LibraryTombstone> {
        // A blank videoId becomes null, so "" and null produce the same key.
        val scoped = LibraryTombstone(category, type, id, videoId?.takeIf { it.isNotBlank() }, removedAt)
        val broad = LibraryTombstone(category, type, id, null, removedAt)
        // Removing episode ep1 of series tt1 at time 100 yields keys
        // continue_watching:series:tt1:ep1 and continue_watching:series:tt1:, both stamped 100.
        return (existing + listOfNotNull(scoped, broad.takeIf { scoped.videoId != null }))
            .groupBy { it.key }
            .map { (_, matches) -> matches.maxBy { it.removedAt } }
            .sortedByDescending { it.removedAt }
            .take(500)
    }

    /**
     * A title-wide tombstone matches any videoId, and a blank videoId argument clears every
     * tombstone for the title, including episode-scoped ones.
     */
    fun clearTombstones(
        existing: List<LibraryTombstone>,
        category: String,
        type: String,
        id: String,
        videoId: String? = null,
    ): List<LibraryTombstone> = existing.filterNot { tombstone ->
        tombstone.category == category &&
            tombstone.mediaType == type &&
            tombstone.mediaId == id &&
            (tombstone.videoId.isNullOrBlank() ||
                tombstone.videoId == videoId ||
                videoId.isNullOrBlank())
    }

    /**
     * A tie counts as removed because of >=, so an item saved in the same millisecond as its
     * removal stays hidden. A title-wide tombstone blocks every video of the title, while a scoped
     * one blocks only its own videoId.
     */
    fun isTombstoned(
        category: String,
        type: String,
        id: String,
        videoId: String? = null,
        incomingAt: Long,
        tombstones: List<LibraryTombstone>,
    ): Boolean = tombstones.any { tombstone ->
        tombstone.category == category &&
            tombstone.mediaType == type &&
            tombstone.mediaId == id &&
            (tombstone.videoId.isNullOrBlank() || tombstone.videoId == videoId) &&
            tombstone.removedAt >= incomingAt
    }

    /**
     * No videoId is passed, so only title-wide tombstones can match here, and the same holds for
     * likes.
     */
    fun shouldImportFavorite(item: SavedTitle, tombstones: List<LibraryTombstone>): Boolean = !isTombstoned(
        category = FAVORITE,
        type = item.type,
        id = item.id,
        incomingAt = item.savedAt,
        tombstones = tombstones,
    )

    fun shouldImportLike(item: SavedTitle, tombstones: List<LibraryTombstone>): Boolean = !isTombstoned(
        category = LIKE,
        type = item.type,
        id = item.id,
        incomingAt = item.savedAt,
        tombstones = tombstones,
    )

    fun shouldImportContinueWatching(
        item: SavedTitle,
        tombstones: List<LibraryTombstone>,
        localInProgressTitles: Set<String>,
    ): Boolean {
        // Watched entries bypass tombstones entirely.
        if (item.watchedAt != null) return true
        if (isTombstoned(
                category = CONTINUE_WATCHING,
                type = item.type,
                id = item.id,
                videoId = item.videoId,
                incomingAt = item.savedAt,
                tombstones = tombstones,
            )
        ) return false
        // A title-level entry is skipped when the title is already in progress locally (checked by
        // type:id), while episode-level entries always pass.
        return !item.videoId.isNullOrBlank() || titleKey(item.type, item.id) !in localInProgressTitles
    }

    fun visibleFavorites(items: List<SavedTitle>, tombstones: List<LibraryTombstone>): List<SavedTitle> =
        items.filter { shouldImportFavorite(it, tombstones) }

    fun visibleLikes(items: List<SavedTitle>, tombstones: List<LibraryTombstone>): List<SavedTitle> =
        items.filter { shouldImportLike(it, tombstones) }

    /**
     * Applies the same tombstone rule as shouldImportContinueWatching but without the local
     * in-progress check.
     */
    fun visibleHistory(items: List<SavedTitle>, tombstones: List<LibraryTombstone>): List<SavedTitle> =
        items.filter { item ->
            item.watchedAt != null ||
                !isTombstoned(
                    CONTINUE_WATCHING,
                    item.type,
                    item.id,
                    item.videoId,
                    item.savedAt,
                    tombstones,
                )
        }

    /**
     * Only a strictly newer save beats a tombstone, matching the >= in isTombstoned so that a tie
     * keeps it. Tombstones in other categories are never dropped.
     */
    fun dropTombstonesBeatenBy(
        tombstones: List<LibraryTombstone>,
        category: String,
        items: List<SavedTitle>,
    ): List<LibraryTombstone> = tombstones.filterNot { tombstone ->
        tombstone.category == category && items.any { item ->
            item.type == tombstone.mediaType &&
                item.id == tombstone.mediaId &&
                (
                    tombstone.videoId.isNullOrBlank() ||
                        tombstone.videoId == item.videoId
                    ) &&
                item.savedAt > tombstone.removedAt
        }
    }
}
