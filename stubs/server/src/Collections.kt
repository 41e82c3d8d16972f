// Replacement server (stand-in for the app's hosts), not app code: shared collections on
// streamforge-auth.example/social/collections (share, invites, accept/decline, list, PUT with revisions and
// 409 + the server copy on a stale base, leave, people, roles).
package stubserver

import java.time.Instant
import java.util.UUID

object Collections {
    fun handle(c: Call): Reply {
        val s = c.segments
        return when {
            c.route("POST", "social", "collections", "share") -> {
                val p = c.profile(c.body.str("profileId"))
                val target = c.st.profiles[c.body.str("targetProfileId")]?.takeIf { it.id != p.id } ?: fail(404, "Profile not found")
                val localId = c.body.str("collectionId").ifEmpty { fail(400, "collectionId is required") }
                val mode = if (c.body.str("mode") == "collaborate") "collaborate" else "readonly"
                val doc = synchronized(c.st) {
                    c.st.collections.values.firstOrNull { it.ownerProfileId == p.id && it.localCollectionId == localId }
                        ?: SharedCollection(UUID.randomUUID().toString(), p.id, localId, "", emptyList(), null).also { c.st.collections[it.id] = it }
                }
                synchronized(doc) {
                    val items = c.body.list("items")
                    // Sharing an already shared collection again replaces its content: a new revision, so a
                    // member still holding the old one gets a 409 instead of overwriting it.
                    if (doc.name.isNotEmpty() && (items != doc.items || c.body.str("name").ifEmpty { doc.name } != doc.name)) doc.revision++
                    doc.name = c.body.str("name").ifEmpty { doc.name }
                    doc.items = items
                    c.body.int("colorIndex")?.let { doc.colorIndex = it }
                    doc.updatedAt = Instant.now()
                }
                if (target.id in doc.members) doc.members[target.id] = role(mode)
                else {
                    c.st.invites.values.removeIf { it.documentId == doc.id && it.targetProfileId == target.id && it.status == "pending" }
                    val invite = Invite(UUID.randomUUID().toString(), doc.id, target.id, mode, Instant.now())
                    c.st.invites[invite.id] = invite
                    c.st.notify(target.id, kind(mode), "${p.name} shared the collection \"${doc.name}\" with you", p)
                }
                json(obj("documentId" to doc.id, "revision" to doc.revision))
            }
            c.route("GET", "social", "collections", "invites") -> {
                val p = c.profile(c.query["profileId"])
                json(obj("invites" to c.st.invites.values.filter { it.targetProfileId == p.id && it.status == "pending" }.sortedBy { it.createdAt }.mapNotNull { i ->
                    val doc = c.st.collections[i.documentId] ?: return@mapNotNull null
                    val owner = c.st.profiles[doc.ownerProfileId]
                    obj("id" to i.id, "documentId" to doc.id, "collectionName" to doc.name, "mode" to i.mode, "ownerProfileId" to doc.ownerProfileId,
                        "ownerName" to owner?.name, "ownerHandle" to owner?.handle, "createdAt" to i.createdAt.iso())
                }))
            }
            c.route("POST", "social", "collections", "invite", "*", "accept") || c.route("POST", "social", "collections", "invite", "*", "decline") -> {
                val p = c.profile(c.body.str("profileId"))
                val invite = c.st.invites[s[3]]?.takeIf { it.targetProfileId == p.id && it.status == "pending" } ?: fail(404, "Invite not found")
                val doc = c.st.collections[invite.documentId] ?: fail(404, "Collection no longer shared")
                if (s[4] == "decline") { invite.status = "declined"; return json(obj("status" to "declined")) }
                invite.status = "accepted"
                doc.members[p.id] = role(invite.mode)
                c.st.profiles[doc.ownerProfileId]?.let { c.st.notify(it.id, kind(invite.mode) + "_accepted", "${p.name} joined \"${doc.name}\"", p) }
                json(obj("collection" to view(c.st, doc, p.id)))
            }
            c.route("GET", "social", "collections") -> {
                val p = c.profile(c.query["profileId"])
                json(obj("collections" to c.st.collections.values.filter { it.ownerProfileId == p.id || p.id in it.members }
                    .sortedBy { it.updatedAt }.map { view(c.st, it, p.id) }))
            }
            c.route("PUT", "social", "collections", "*") -> {
                val p = c.profile(c.body.str("profileId"))
                val doc = c.st.collections[s[2]] ?: fail(404, "Collection not found")
                if (doc.ownerProfileId != p.id && doc.members[p.id] != "collaborator") fail(403, "You can only view this collection")
                synchronized(doc) {
                    if (c.body.long("baseRevision") != doc.revision)
                        return json(obj("error" to "Collection changed on another device", "collection" to view(c.st, doc, p.id)), 409)
                    doc.name = c.body.str("name").ifEmpty { doc.name }
                    doc.items = c.body.list("items")
                    c.body.int("colorIndex")?.let { doc.colorIndex = it }
                    doc.revision++
                    doc.updatedAt = Instant.now()
                }
                json(obj("collection" to view(c.st, doc, p.id)))
            }
            c.route("POST", "social", "collections", "*", "leave") -> {
                val p = c.profile(c.body.str("profileId"))
                val doc = c.st.collections[s[2]] ?: fail(404, "Collection not found")
                if (doc.ownerProfileId == p.id) {
                    // The owner leaving stops sharing: members lose the collection on their next refresh.
                    c.st.collections.remove(doc.id)
                    c.st.invites.values.removeIf { it.documentId == doc.id }
                    json(obj("status" to "unshared"))
                } else {
                    doc.members.remove(p.id) ?: fail(404, "You are not in this collection")
                    json(obj("status" to "left"))
                }
            }
            c.route("GET", "social", "collections", "*", "people") -> {
                val p = c.profile(c.query["profileId"])
                val doc = c.st.collections[s[2]]?.takeIf { it.ownerProfileId == p.id || p.id in it.members } ?: fail(404, "Collection not found")
                fun person(id: String, vararg extra: Pair<String, Any?>) = c.st.profiles[id]?.let { obj("profileId" to it.id, "name" to it.name, "handle" to it.handle, *extra) }
                json(obj("members" to listOfNotNull(person(doc.ownerProfileId, "role" to "owner")) + doc.members.mapNotNull { (id, r) -> person(id, "role" to r) },
                    "pending" to c.st.invites.values.filter { it.documentId == doc.id && it.status == "pending" }.mapNotNull { person(it.targetProfileId, "mode" to it.mode) }))
            }
            c.route("POST", "social", "collections", "*", "role") -> {
                val p = c.profile(c.body.str("profileId"))
                val doc = c.st.collections[s[2]] ?: fail(404, "Collection not found")
                if (doc.ownerProfileId != p.id) fail(403, "Only the owner can change roles")
                val target = c.body.str("targetProfileId")
                if (target !in doc.members) fail(404, "That profile is not in this collection")
                val role = c.body.str("role")
                if (role !in setOf("viewer", "collaborator")) fail(400, "Role must be viewer or collaborator")
                doc.members[target] = role
                json(obj("status" to "updated", "role" to role))
            }
            else -> fail(404, "Not found")
        }
    }

    private fun role(mode: String) = if (mode == "collaborate") "collaborator" else "viewer"

    /** The notification kinds the app names (SocialNotificationWorker, SocialNotification.isCollectionInvite). */
    private fun kind(mode: String) = if (mode == "collaborate") "collection_collaborate" else "collection_share"

    private fun view(st: State, doc: SharedCollection, viewerId: String): Obj = obj(
        "id" to doc.id,
        "localCollectionId" to doc.localCollectionId.takeIf { doc.ownerProfileId == viewerId },
        "name" to doc.name, "items" to doc.items, "revision" to doc.revision,
        "access" to when { doc.ownerProfileId == viewerId -> "OWNER"; doc.members[viewerId] == "collaborator" -> "COLLABORATOR"; else -> "VIEWER" },
        "ownerProfileId" to doc.ownerProfileId, "ownerName" to st.profiles[doc.ownerProfileId]?.name,
        "updatedAt" to doc.updatedAt.iso(), "colorIndex" to doc.colorIndex)
}
