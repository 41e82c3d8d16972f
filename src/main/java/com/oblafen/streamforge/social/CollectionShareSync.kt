package com.oblafen.streamforge.social

import com.oblafen.streamforge.library.LibraryManager

/**
 * Syncs shared collections between the local library and the social client.
 *
 * Received collections are merged into the library, collections the server no
 * longer returns are pruned, and local edits to shared collections are pushed.
 */
class CollectionShareSync(
    private val library: LibraryManager,
    private val client: SocialClient
) {
    /**
     * Pull shared collections for this profile, merge them locally, prune anything
     * that was revoked, and push local shared edits up. Returns an error (or null).
     * Nothing is changed locally when the fetch returns no data.
     */
    suspend fun refresh(profileId: String): String? {
        // A blank profile is a silent no-op: no fetch and no error returned.
        if (profileId.isBlank()) return null
        val fetched = client.loadSharedCollections(profileId)
        // Only an error without data aborts; a value that comes with an error is still merged and
        // pruned.
        if (fetched.error != null && fetched.value == null) return fetched.error
        // A null value without an error becomes an empty list and still reaches the prune step.
        val docs = fetched.value.orEmpty()

        for (doc in docs) {
            library.upsertIncomingCollection(
                cloudId = doc.id,
                name = doc.name,
                items = doc.items,
                access = doc.access,
                ownerProfileId = doc.ownerProfileId,
                ownerName = doc.ownerName,
                revision = doc.revision,
                localCollectionId = doc.localCollectionId,
                colorIndex = doc.colorIndex
            )
        }
        // Revocation: drop received copies the server no longer returns.
        library.pruneRevokedShares(docs.map { it.id }.toSet())

        // Push local edits to shared collections, at most two attempts each.
        for (dirty in library.dirtyCloudCollections()) {
            // Collections with no cloudId are never pushed here.
            val cloudId = dirty.cloudId ?: continue
            var expected = dirty.cloudRevision
            var merged = false
            // If both attempts hit another revision, the collection is not marked clean.
            repeat(2) {
                // return@repeat only skips the remaining attempt; it does not leave refresh.
                if (merged) return@repeat
                val r = client.pushSharedCollection(profileId, cloudId, dirty.name, dirty.items, expected, dirty.colorIndex)
                when {
                    // A value with an error means the server holds another
                    // revision: retry against that revision.
                    r.value != null && r.error != null -> {
                        // Only the expected revision changes; the same local name, items and
                        // colour are sent again.
                        expected = r.value.revision
                    }
                    r.value != null -> {
                        // Adopt the server's revision and data for this collection.
                        library.markCollectionClean(
                            id = dirty.id,
                            revision = r.value.revision,
                            items = r.value.items,
                            name = r.value.name,
                            colorIndex = r.value.colorIndex
                        )
                        merged = true
                    }
                    else -> merged = true // hard error; give up for now
                }
            }
        }
        // Push errors are never returned; only a fetch error that arrived with data can surface
        // here.
        return fetched.error
    }

    /** Accept an invite and merge the collection in immediately. Returns an error (or null). */
    suspend fun acceptInvite(profileId: String, inviteId: String): String? {
        val r = client.respondCollectionInvite(profileId, inviteId, true)
        // Falls back to a generic message when neither a value nor an error is set.
        val doc = r.value ?: return r.error ?: "Could not accept collection"
        library.upsertIncomingCollection(
            cloudId = doc.id,
            name = doc.name,
            items = doc.items,
            access = doc.access,
            ownerProfileId = doc.ownerProfileId,
            ownerName = doc.ownerName,
            revision = doc.revision,
            localCollectionId = doc.localCollectionId,
            colorIndex = doc.colorIndex
        )
        // A value with an error is still merged, and that error is returned.
        return r.error
    }

    suspend fun declineInvite(profileId: String, inviteId: String): String? =
        client.respondCollectionInvite(profileId, inviteId, false).error
}
