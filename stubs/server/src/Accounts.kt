// Replacement server (stand-in for the app's hosts), not app code: the accounts it starts with (data/accounts.json),
// each with its profile, the add-ons its phone synced (plugin-sync) and its library snapshot (social snapshot), titles
// named from the catalogue.
package stubserver

import java.io.File
import java.time.Instant
import java.util.UUID

object Accounts {
    fun load(st: State) {
        val file = File(st.data, "accounts.json").takeIf { it.isFile } ?: return
        for (a in (Json.parse(file.readText()) as Map<*, *>).objs("accounts")) {
            val account = Account(UUID.randomUUID().toString(), a.str("email").lowercase(), a.str("displayName"), ByteArray(0), ByteArray(0), Instant.now())
            st.setPassword(account, a.str("password"))
            st.accounts[account.id] = account
            val profile = st.newProfile(account.id, account.displayName, null)
            st.addons[profile.id] = a.list("addons").map { it.toString() }
            val snapshot = st.snapshots.getOrPut(profile.id) { Snapshot() }
            for (row in a.objs("library")) {
                val meta = st.catalog.find(row.str("mediaId")) ?: continue
                val now = Instant.now()
                snapshot.items["${row.str("category")}:${row.str("mediaType")}:${row.str("mediaId")}"] = obj(
                    "category" to row.str("category"), "mediaType" to row.str("mediaType"), "mediaId" to row.str("mediaId"),
                    "mediaTitle" to meta.str("name"), "poster" to st.catalog.poster(row.str("mediaId")), "year" to meta.strOrNull("releaseInfo"),
                    "progressPercent" to row.int("progressPercent"), "updatedAt" to now.iso(), "updatedAtMs" to now.toEpochMilli())
            }
        }
    }
}
